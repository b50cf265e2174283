/*
 * Asks the version endpoint whether a newer app build exists. It sends the user id, a fixed
 * version code, the platform and the channel with the common parameters and headers, and returns
 * the data item of the reply.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.model.UpgradeAppItem;
import com.normezo.mdmedical.web.model.WebResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

import java.util.Map;

public class UpgradeAppWebApi {
    private interface UpgradeAppService {
        /**
         * 检查更新
         */
        @GET("/v1/app/versions.json")
        Call<WebResponse<UpgradeAppItem>> getVersions(@QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers);
    }

    //--------------- api wrapper -------------------------------

    public static UpgradeAppItem checkUpgrade() {
        String userId = Keeper2.getUserId();
        Map<String, Object> params = RetrofitProvider.createCommonParams();

        params.put("userid", userId);
        params.put("versioncode", 10000300); //版本号
        params.put("app_type","android");//上报终端类型
        params.put("app_channel","a300900101001");

        try {
            // Runs synchronously; a non-2xx reply, an exception, or a null body (which throws here
            // and is caught) all return null.
            Response response = RetrofitProvider.getPrimaryRetrofit().create(UpgradeAppService.class).getVersions(params, RetrofitProvider.getCommonHeaders()).execute();

            AppLogger.logDebug("UpgradeAppWebAPI", "checkUpgrade response: " + response);

            if (response.isSuccessful()) {
                // The raw Response loses the generic type, hence the two casts needed to reach
                // UpgradeAppItem.
                return (UpgradeAppItem) ((WebResponse) response.body()).getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UpgradeAppWebAPI", "checkUpgrade Exception : " + e.getMessage());
        }
        return null;
    }
}
