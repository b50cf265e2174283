/*
 * Uploads one SportData record for a user and device type through a synchronous Retrofit POST,
 * reporting success as a Boolean.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.model.SportData;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class SportWebApi {
    /**
     * 运动数据上传接口
     */
    private interface SportService{
        /**
         * The leading slash resolves the path from the base URL's host root; userId and deviceType
         * fill the path segments.
         */
        @POST("/users/{userId}/deviceTypes/{deviceType}/data")
        Call<ResponseBody> postSportData(
                @Path(value = "userId") String userId,
                @Path(value = "deviceType") Integer deviceType,
                @Body SportData sportData
        );
    }

    //--------------- api wrapper -------------------------------

    public static Boolean createSportData(String userId, Integer deviceType, SportData sportData){
        try {
            Response response = RetrofitProvider.getPrimaryRetrofit()
                    .create(SportService.class)
                    .postSportData(userId, deviceType, sportData).execute();
            AppLogger.logError("SportWebApi","createSportData body : " + response.body());
            // True only for a 2xx status; the response body is logged but not checked, and an
            // exception gives false.
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("SportWebApi","createSportData Exception : " + e.getMessage());
        }
        return false;
    }

}
