/*
 * Queries, creates and deletes the binding between the current user and a device through one
 * endpoint, choosing the operation by HTTP method. Each wrapper combines the common parameters and
 * headers from RetrofitProvider with the fixed device type and source codes and the user id from
 * Keeper2. It runs the call synchronously on the calling thread and turns the reply into a
 * BindStatus or a Boolean. Failures, including exceptions, map to BindStatus.Unknown or false
 * rather than being thrown.
 */
package com.normezo.mdmedical.web;

import android.text.TextUtils;

import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.bluetooth.DeviceType;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.model.BindStatus;
import com.normezo.mdmedical.web.model.BindStatusEntity;
import com.normezo.mdmedical.web.model.WebResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.HashMap;
import java.util.Map;

public class BindDeviceWebApi {

    /**
     * All three methods hit the same path, passing params as the query string and headers as
     * given.
     */
    interface BindDeviceService {
        /**
         * 查询绑定关系
         */
        @GET("v1/device/binds.json")
        Call<WebResponse<BindStatusEntity>> getBinds(@QueryMap Map<String,Object> params, @HeaderMap Map<String, String> headers);


        /**
         * FormUrlEncoded is what lets body go out as form fields through FieldMap, while params
         * still travel in the query string.
         */
        @FormUrlEncoded
        @POST("v1/device/binds.json")
        Call<WebResponse<BindStatusEntity>> postBinds(@QueryMap Map<String,Object> params, @HeaderMap Map<String, String> headers, @FieldMap Map<String,Object> body);

        @DELETE("v1/device/binds.json")
        Call<WebResponse> deleteBinds(@QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers);
    }

    //--------------- api wrapper -------------------------------

    public static BindStatus queryBindStatus(String mac,String deviceId) {
        String userId = Keeper2.getUserId();
        Map<String, Object> params = RetrofitProvider.createCommonParams();

        params.put("device_type", DeviceType.MILI.getCode());
        params.put("device_source", DeviceSource.MILI_PAMB.getCode());
        params.put("mac",mac);
        params.put("userid", userId);

        // Without a deviceid the query carries only type, source, mac and userid beyond the common
        // parameters.
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("deviceid",deviceId);
        }

        try {
            Response<WebResponse<BindStatusEntity>> response = RetrofitProvider.getPrimaryRetrofit().create(BindDeviceService.class).getBinds(params, RetrofitProvider.getCommonHeaders()).execute();
            AppLogger.logError("BindDeviceWebApi","hasAlreadyBindDeviceNew body : " + response.body());
            if (response.isSuccessful()) {
                // Returns the enum constant whose status equals the data status. No match, a
                // non-2xx reply, or a null body or data (which throws and is caught below) all
                // fall through to Unknown.
                for (BindStatus b : BindStatus.values()) {
                    if (b.getStatus() == response.body().getData().getStatus().intValue()){
                        return b;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("BindDeviceWebApi","hasAlreadyBindDevice Exception : " + e.getMessage());
        }
        return BindStatus.Unknown;
    }

    public static Boolean unbindDevice() {
        String deviceId = Keeper2.getMainDeviceId();
        Map<String, Object> params = RetrofitProvider.createCommonParams();

        params.put("device_type",DeviceType.MILI.getCode());
        params.put("device_source",DeviceSource.MILI_PAMB.getCode());
        params.put("deviceid",deviceId);
        params.put("mac",Keeper2.getBoundDevices());
        params.put("userid",Keeper2.getUserId());

        try {
            Response<WebResponse> response = RetrofitProvider.getPrimaryRetrofit().create(BindDeviceService.class).deleteBinds(params, RetrofitProvider.getCommonHeaders()).execute();
            AppLogger.logDebug("BindDeviceWebApi","unbindDevice body : " + response);
            // True only for a 2xx reply whose body code is 1; any other body code gives false.
            return response.isSuccessful() ? response.body().getCode() == 1 : false;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("BindDeviceWebApi","unbindDevice Exception : " + e.getMessage());
        }
        return false;
    }

    public static BindStatus bindDevice(String mac,String deviceId){


        // Unlike the other two calls, the binding details and the stored auth key go in the form
        // body, while the query carries only the common parameters.
        HashMap<String,Object> body = new HashMap<>();
        body.put("device_type", DeviceType.MILI.getCode());
        body.put("device_source",DeviceSource.MILI_PAMB.getCode());
        body.put("deviceid",deviceId);
        body.put("mac",mac);
        body.put("userid", Keeper2.getUserId());
        body.put("auth_key", Keeper2.getAuthKey());

        try {
            Response<WebResponse<BindStatusEntity>> response = RetrofitProvider.getPrimaryRetrofit().create(BindDeviceService.class).postBinds(RetrofitProvider.createCommonParams(), RetrofitProvider.getCommonHeaders(),body).execute();
            AppLogger.logDebug("BindDeviceWebApi","bindDevice response: " + response);
            if (response.isSuccessful()) {
                for (BindStatus b : BindStatus.values()) {
                    if (b.getStatus() == response.body().getData().getStatus().intValue())
                        return b;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            AppLogger.logError("BindDeviceWebApi","bindDevice Exception : " + e.getMessage());
        }

        return BindStatus.Unknown;

    }

}
