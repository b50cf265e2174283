/*
 * Wraps blocking Retrofit calls for user records: fetching and creating profiles, saving and
 * reading user properties, listing bound devices, and querying privacy and agreement versions.
 * Each method builds UserService on the primary Retrofit instance, except the version query, which
 * uses the secondary host, and runs it with execute(). Any exception or non-2xx response is
 * collapsed to null or false, so callers cannot tell a network error from a server refusal. The
 * calls block the calling thread and belong off the Android main thread.
 */
package com.normezo.mdmedical.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.normezo.mdmedical.models.BindingDevice;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.web.model.UserProfile;

import retrofit2.http.Path;
import retrofit2.http.Query;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

public class UserWebApi {

    /**
     * Returns the parsed profile only for a 2xx response. A non-2xx response or any exception
     * gives null. The body is logged before the status is checked, so error responses log a null
     * body.
     */
    public static UserProfile getUserProfile(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);
            final retrofit2.Response<UserProfile> resp = userService.fetchUser(userId).execute();
            AppLogger.logError("UserWebApi", "getUserProfile body : " + resp.body());
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getUserProfile Exception : " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns true only for a 2xx response, and false for any other status or an exception.
     */
    public static Boolean createUserProfile(UserProfile profile) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);
            final retrofit2.Response<ResponseBody> resp = userService.createUser(profile).execute();
            AppLogger.logError("UserWebApi", "createUserProfile body : " + resp.body());

            return resp.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "createUserProfile Exception : " + e.getMessage());
        }
        return false;
    }

    public static Boolean saveSettings(String userId, JsonObject map) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);

            // The settings are nested under a "properties" key, so a map {"unit":"km"} is sent as
            // {"properties":{"unit":"km"}}.
            JsonObject body = new JsonObject();
            body.add("properties", map);
            final retrofit2.Response<ResponseBody> resp = userService.saveProperties(userId, body).execute();
            AppLogger.logError("UserWebApi", "saveSettings body : " + resp.body());

            return resp.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "saveSettings Exception :" + e.getMessage());
        }

        return false;

    }

    /**
     * Reads one property in SINGLE mode and returns the member named propName as a string. It
     * returns null when the body is missing, the status is not 2xx, or the member is absent. A
     * member that is a JSON object makes getAsString throw, which also ends in null.
     */
    public static String getSingleSetting(String userId, String propName) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);

            final retrofit2.Response<JsonObject> resp = userService.getSingleProperty(userId, propName, "SINGLE").execute();
            final JsonObject resultProject = resp.body();
            AppLogger.logError("UserWebApi", "getSingleSetting body : " + resultProject);
            if (resultProject != null && resp.isSuccessful() && resultProject.get(propName) != null) {
                return resultProject.get(propName).getAsString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getSingleSetting Exception :" + e.getMessage());
        }
        return null;
    }

    // Queries the versions of the privacy policy and the user agreement
    public static List<UrlVersion> getUrlVersions(int privacyVersion, int agreementVersion) {


        try {
            // Builds a two-element JSON array with one query per document: privacy with category 3
            // and agreement with category 4. Each is tagged through meta_key/meta_value and
            // carries the version the caller passes in.
            final JsonArray params = new JsonArray();
            JsonObject privacyRequestBody = new JsonObject();
            privacyRequestBody.addProperty("meta_key", "tag");
            privacyRequestBody.addProperty("meta_value", "privacy");
            privacyRequestBody.addProperty("category", 3);
            privacyRequestBody.addProperty("version", privacyVersion);
            params.add(privacyRequestBody);

            JsonObject agreementRequestBody = new JsonObject();
            agreementRequestBody.addProperty("meta_key", "tag");
            agreementRequestBody.addProperty("meta_value", "agreement");
            agreementRequestBody.addProperty("category", 4);
            agreementRequestBody.addProperty("version", agreementVersion);
            params.add(agreementRequestBody);

            final UserService userService =
                RetrofitProvider.getSecondaryRetrofit().create(UserService.class);

            // The path segment is a fixed platform name, and this request goes to the secondary
            // host.
            final retrofit2.Response<JsonArray> resp = userService.postUrlVersionQuery("mdmedical", params).execute();

            final JsonArray result = resp.body();
            AppLogger.logDebug("UserWebApi", "getToShowUrlVersion, req= " + agreementRequestBody + ", result=" + result);
            // A non-empty array is mapped to UrlVersion objects. A non-2xx status, a null body, an
            // empty array, or an exception during parsing gives null.
            if (resp.isSuccessful() && result != null && result.size() > 0) {
                // The anonymous TypeToken subclass keeps the generic type List<UrlVersion>, which
                // a plain class literal would lose to erasure.
                Type listType = new com.google.gson.reflect.TypeToken<List<UrlVersion>>() {
                }.getType();
                List<UrlVersion> readyToShowVersions = GsonHelper.getInstance().getGson().fromJson(result, listType);
                if (readyToShowVersions != null) {
                    return readyToShowVersions;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same pattern as getUserProfile: returns the wrapper from the body for a 2xx response,
     * otherwise null.
     */
    public static BindingDevice.BindingDeviceListWrapper getBindingDevices(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);
            final retrofit2.Response<BindingDevice.BindingDeviceListWrapper> resp = userService.fetchBindingDevices(userId).execute();
            AppLogger.logError("UserWebApi", "getBindingDevices body : " + resp.body());
            if (resp.isSuccessful()) {
                return resp.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getBindingDevices Exception : " + e.getMessage());
        }

        return null;
    }

    public static DeviceSettings getDeviceSettings(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);
            // Reads the device settings property in RANGE mode rather than SINGLE. The body is
            // turned back into a JSON string and handed to DeviceSettings.fromJson, and the filled
            // object is returned only for a 2xx response.
            final retrofit2.Response<JsonObject> resp = userService.getSingleProperty(userId, "normezo.amazfit.mdmedical.settings", "RANGE").execute();
            final DeviceSettings ds = new DeviceSettings();
            ds.fromJson(GsonHelper.getInstance().getGson().toJson(resp.body()));
            AppLogger.logError("UserWebApi", "getDeviceSettings body : " + resp.body());
            if (resp.isSuccessful()) {
                return ds;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getDeviceSettings Exception : " + e.getMessage());
        }

        return null;
    }

    public static String getLastLogOnPhone(String userId) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().create(UserService.class);
            final retrofit2.Response<JsonObject> resp = userService.getSingleProperty(userId, "normezo.amazfit.mdmedical.settings.lastlogonphone", "SINGLE").execute();
            final JsonObject resultProject = resp.body();
            AppLogger.logError("UserWebApi", "getLastLogOnPhone body : " + resultProject);
            // If the body lacks the last-logon-phone member, get returns null and getAsString
            // throws NullPointerException, which the catch block turns into a null result.
            if (resultProject != null && resp.isSuccessful()) {
                return resultProject.get("normezo.amazfit.mdmedical.settings.lastlogonphone").getAsString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getLastLogOnPhone Exception :" + e.getMessage());
        }
        return null;
    }

    /**
     * Endpoint definitions shared by both hosts. getSingleProperty serves both SINGLE and RANGE
     * reads through its mode query. fetchBindingDevices uses a path without a leading slash, which
     * Retrofit resolves under the base URL's path instead of the host root.
     */
    private interface UserService {

        @retrofit2.http.POST("/users")
        retrofit2.Call<ResponseBody> createUser(@retrofit2.http.Body UserProfile user);

        @retrofit2.http.POST("/users/{userId}/properties")
        retrofit2.Call<ResponseBody> saveProperties(@Path("userId") String userId,
                                       @retrofit2.http.Body JsonObject properties);

        @retrofit2.http.GET("/users/{userId}")
        retrofit2.Call<UserProfile> fetchUser(@Path("userId") String userId);

        @retrofit2.http.POST("/t/posts/{platform}/version")
        retrofit2.Call<JsonArray> postUrlVersionQuery(@Path("platform")String pltform,
            @retrofit2.http.Body JsonElement jsonBody);

        @retrofit2.http.GET("/users/{userId}/properties")
        retrofit2.Call<JsonObject> getSingleProperty(@Path("userId") String userId,
                                               @Query("propertyName") String propertyName,
                                               @Query("mode") String mode);

        @retrofit2.http.GET("users/{userId}/devices")
        retrofit2.Call<BindingDevice.BindingDeviceListWrapper> fetchBindingDevices(@Path("userId") String userId);
    }
}
