/*
 * Fetches the firmware items the server offers for the product version that DeviceManager reports.
 * It sends that version together with the user id and a fixed app version and channel, using a
 * synchronous Retrofit call.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.web.model.UpgradeFwItem;
import com.normezo.mdmedical.web.model.UpgradeFwItemWrapper;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

public class UpgradeFwWebApi {
    private interface UpgradeFwService {
        /**
         * 检查新的固件版本
         */
        @GET("/apps/firmwares")
        Call<UpgradeFwItemWrapper> getFirmwares(@QueryMap Map<String, Object> params, @HeaderMap Map<String, String> headers);
    }

    //--------------- api wrapper -------------------------------

    public static List<UpgradeFwItem> getFwItems() {
        String userId = Keeper2.getUserId();
        Map<String, Object> params = RetrofitProvider.createCommonParams();

        params.put("userId", userId);
        params.put("appVersion", 10000300);
        params.put("appChannel", "mi");
        // This runs before the try block, so an exception from getPnpInfo or getProductVersion
        // reaches the caller instead of being caught.
        params.put("productVersion", DeviceManager.getInstance().getPnpInfo().getProductVersion());

        try {
            Response response = RetrofitProvider.getPrimaryRetrofit()
                    .create(UpgradeFwService.class)
                    .getFirmwares(params, RetrofitProvider.getCommonHeaders()).execute();

            // Returns the wrapper's items on a 2xx reply with a body. Otherwise the response is
            // logged and null is returned, as it is after an exception.
            if (response.isSuccessful() && response.body() != null) {
                return ((UpgradeFwItemWrapper) response.body()).getItems();
            }
            AppLogger.logDebug("UpgradeFwWebAPI", "getFwItems response: " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UpgradeFwWebAPI", "getFwItems Exception", e);
        }
        return null;
    }
}
