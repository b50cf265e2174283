/*
 * Sends a local user profile to the server as a new member record, asynchronously, and reports the
 * result through an UploadCallback. buildMemberInfo copies fields from UserInfo into a MemberInfo.
 * uploadUserInfo posts it with the common parameters and headers, then calls onSuccess or
 * onFailure once per request.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.models.UserInfo;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

@Deprecated
public class SyncUserInfoWebApi {
    private interface MemberService {
        @POST("/users/{userId}/members")
        Call<ResponseBody> createMember(@Path(value = "userId") int userId,
                             @QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers,
                             @Body MemberInfo memberInfo);
    }

    private static MemberInfo buildMemberInfo(UserInfo user) {
        AppLogger.logDebug("SyncUserInfoWebApi", "user:"+user);
        MemberInfo memberInfo = new MemberInfo();
        // Birthday is plain concatenation with no zero padding: year 1990 and month 5 give
        // "1990-5".
        memberInfo.setBirthday(user.realmGet$birthYear()+"-"+user.realmGet$birthMonth());
        memberInfo.setRelation(0);

        // createdAt is divided by 1000 with integer division, and the same value is also used as
        // the update time.
        memberInfo.setCreateTime(user.realmGet$createdAt()/1000);
        memberInfo.setSex(user.realmGet$sex());
        memberInfo.setHeight(user.realmGet$height());
        memberInfo.setUpdateTime(user.realmGet$createdAt()/1000);
        memberInfo.setLocalId(user.realmGet$localId());
        memberInfo.setName(user.realmGet$displayName());
        memberInfo.setRemark("");
        memberInfo.setStatus(0);
        memberInfo.setAppId(String.valueOf(1226050342));
        memberInfo.setSource(0);
        AppLogger.logDebug("SyncUserInfoWebApi", "memberInfo:"+memberInfo.toString());
        return memberInfo;
    }

    private static Map<String,Object> getCommonParams(){
        return RetrofitProvider.createCommonParams();
    }
    public static void uploadUserInfo(UserInfo user, UploadCallback callback){
        // The path user id is a fixed number rather than a value taken from user. enqueue returns
        // at once, and the callback runs when the call finishes.
        Call<ResponseBody> call = RetrofitProvider.getPrimaryRetrofit()
                .create(MemberService.class)
                .createMember(1226050342,getCommonParams(), RetrofitProvider.getCommonHeaders(),buildMemberInfo(user));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    callback.onSuccess();
                }else {
                    // The callback gets only the status message; the code and error body are read
                    // afterwards just for the log, and a failure while reading them is caught and
                    // printed.
                    callback.onFailure(response.message());
                    StringBuilder builder = new StringBuilder("upload user:"+response.code());
                    try {
                        builder.append(", body:");
                        builder.append(response.errorBody().string());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    AppLogger.logInfo("SyncUserInfoWebApi", builder.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and other exceptions raised by the call arrive here and are
                // passed on with the throwable's message.
                callback.onFailure(t.getMessage());
                AppLogger.logInfo("SyncUserInfoWebApi", "upload user failed:"+ t.getMessage());
            }

        });
    }
}
