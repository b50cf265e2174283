/*
 * Reads and deletes a user's ECG health records through two Retrofit calls, each run synchronously
 * on the calling thread. The leading slash on both paths makes them resolve from the host root of
 * the primary Retrofit base URL.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.model.ECGHealthDataItemsResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class EcgWebApi {
    private interface EcgService {
        /**
         * 查询ECG健康数据
         */
        @GET("/users/{userId}/ECGHealthData")
        Call<ECGHealthDataItemsResponse> getEcgHealthData(
                @Path(value = "userId") String userId,
                @Query(value = "startTime") Long startTime,
                @Query(value = "endTime") Long endTime,
                @Query(value = "next") String next,
                @Query(value = "limit") Integer limit,
                @Query(value = "queryType") String queryType,
                @Query(value = "groupId") String groupId,
                @Query(value = "type") String type
        );

        /**
         * 删除操作
         */
        @DELETE("/users/{userId}/ECGHealthData")
        Call<Object> deleteEcgHealth(
                @Path(value = "userId") String userId,
                @Query(value = "generatedTime") long generatedTime,
                @Query(value = "groupId") String groupId,
                @Query(value = "type") String type
        );
    }

    //--------------- api wrapper -------------------------------

    public static ECGHealthDataItemsResponse queryEcgHealthData(String userId, Long startTime, Long endTime, String queryType, String groupId, String type) {
        try {
            // Always requests the first page, with next left null so Retrofit omits it, and a
            // limit of 10000; any other null filter is omitted the same way. Returns null on a
            // non-2xx reply or any exception.
            Response response = RetrofitProvider.getPrimaryRetrofit()
                    .create(EcgService.class)
                    .getEcgHealthData(userId, startTime, endTime, null, 10000, queryType, groupId, type).execute();

            AppLogger.logDebug("EcgWebApi", "getEcgHealthData body : " + response.body());
            if (response.isSuccessful()) {
                return (ECGHealthDataItemsResponse) response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("EcgWebApi", "getUserProfile Exception : " + e.getMessage());
        }
        return null;

    }

    /**
     * Returns true or false from the HTTP status, but null when the call throws, so the result
     * must be null-checked before unboxing.
     */
    public static Boolean deleteEcgHealthData(String userId, long generatedTime, long groupId, String type) {
        try {
            // A groupId of 0 becomes null, which drops the groupId parameter; 42 is sent as "42".
            Response response = RetrofitProvider.getPrimaryRetrofit()
                    .create(EcgService.class)
                    .deleteEcgHealth(userId, generatedTime, groupId == 0 ? null : String.valueOf(groupId), type).execute();
            AppLogger.logDebug("EcgWebApi", "getEcgHealthData body : " + response.body());
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
