package com.normezo.mdmedical.web;

import com.c.a.i;
import com.c.a.l;
import com.c.a.o;
import com.normezo.mdmedical.models.BindingDevice;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.GsonUtils;
import com.normezo.mdmedical.web.model.UserProfile;

import g.b.s;
import g.b.t;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Every method swallows exceptions and signals failure by returning null or false instead of
 * throwing.
 */
public class UserWebApi {

    public static UserProfile getUserProfile(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);
            final g.l<UserProfile> resp = userService.fetchUser(userId).a();
            // The body is logged before the success check, so failed responses are logged too.
            AppLogger.logError("UserWebApi", "getUserProfile body : " + resp.d());
            if (resp.c()) {
                return resp.d();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getUserProfile Exception : ${e.message}");
        }

        return null;
    }

    public static Boolean createUserProfile(UserProfile profile) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);
            final g.l<ResponseBody> resp = userService.createUser(profile).a();
            AppLogger.logError("UserWebApi", "createUserProfile body : " + resp.d());

            return resp.c();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "createUserProfile Exception : ${e.message}");
        }
        return false;
    }

    /**
     * The given object is nested under a "properties" key before sending.
     */
    public static Boolean saveSettings(String userId, o map) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);

            o body = new o();
            body.a("properties", map);
            final g.l<ResponseBody> resp = userService.saveProperties(userId, body).a();
            AppLogger.logError("UserWebApi", "saveSettings body : " + resp.d());

            return resp.c();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "saveSettings Exception :" + e.getMessage());
        }

        return false;

    }

    /**
     * Returns null on failure, on a missing body, or when the body lacks a property named
     * propName.
     */
    public static String getSingleSetting(String userId, String propName) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);

            final g.l<o> resp = userService.getSingleProperty(userId, propName, "SINGLE").a();
            final o resultProject = resp.d();
            AppLogger.logError("UserWebApi", "getSingleSetting body : " + resultProject);
            if (resultProject != null && resp.c() && resultProject.a(propName) != null) {
                return resultProject.a(propName).c();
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
            final i params = new i();
            o privacyRequestBody = new o();
            privacyRequestBody.a("meta_key", "tag");
            privacyRequestBody.a("meta_value", "privacy");
            privacyRequestBody.a("category", 3);
            privacyRequestBody.a("version", privacyVersion);
            params.a(privacyRequestBody);

            o agreementRequestBody = new o();
            agreementRequestBody.a("meta_key", "tag");
            agreementRequestBody.a("meta_value", "agreement");
            agreementRequestBody.a("category", 4);
            agreementRequestBody.a("version", agreementVersion);
            params.a(agreementRequestBody);

            // This query goes to the secondary host, unlike the other calls in this class.
            final UserService userService =
                RetrofitProvider.getSecondaryRetrofit().a(UserService.class);

            final g.l<i> resp = userService.postUrlVersionQuery("mdmedical", params).a();

            final i result = resp.d();
            AppLogger.logDebug("UserWebApi", "getToShowUrlVersion, req= " + agreementRequestBody + ", result=" + result);
            if (resp.c() && result != null && result.a() > 0) {
                // The anonymous subclass keeps the generic List<UrlVersion> type available at
                // runtime for deserialization.
                Type listType = new com.c.a.c.a_2<List<UrlVersion>>() {
                }.getType();
                List<UrlVersion> readyToShowVersions = GsonUtils.getInstance().getGson().a(result, listType);
                if (readyToShowVersions != null) {
                    return readyToShowVersions;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static BindingDevice.BindingDeviceListWrapper getBindingDevices(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);
            final g.l<BindingDevice.BindingDeviceListWrapper> resp = userService.fetchBindingDevices(userId).a();
            AppLogger.logError("UserWebApi", "getBindingDevices body : " + resp.d());
            if (resp.c()) {
                return resp.d();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getBindingDevices Exception : ${e.message}");
        }

        return null;
    }

    public static DeviceSettings getDeviceSettings(String userId) {

        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);
            // "RANGE" mode is used here, where the single-value lookups use "SINGLE".
            final g.l<o> resp = userService.getSingleProperty(userId, "normezo.amazfit.mdmedical.settings", "RANGE").a();
            final DeviceSettings ds = new DeviceSettings();
            // Settings are parsed before the success check, but they are returned only when the
            // check passes.
            ds.fromJson(GsonUtils.getInstance().toJson(resp.d()));
            AppLogger.logError("UserWebApi", "getDeviceSettings body : " + resp.d());
            if (resp.c()) {
                return ds;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getDeviceSettings Exception : ${e.message}");
        }

        return null;
    }

    public static String getLastLogOnPhone(String userId) {
        try {
            final UserService userService =
                RetrofitProvider.getPrimaryRetrofit().a(UserService.class);
            final g.l<o> resp = userService.getSingleProperty(userId, "normezo.amazfit.mdmedical.settings.lastlogonphone", "SINGLE").a();
            final o resultProject = resp.d();
            AppLogger.logError("UserWebApi", "getLastLogOnPhone body : " + resultProject);
            if (resultProject != null && resp.c()) {
                // The value is read from the property with the same name that was requested.
                return resultProject.a("normezo.amazfit.mdmedical.settings.lastlogonphone").c();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("UserWebApi", "getLastLogOnPhone Exception :" + e.getMessage());
        }
        return null;
    }

    private interface UserService {

        @g.b.o(a = "/users")
        g.b_2<ResponseBody> createUser(@g.b.a_2 UserProfile user);

        @g.b.o(a = "/users/{userId}/properties")
        g.b_2<ResponseBody> saveProperties(@s(a = "userId") String userId,
                                       @g.b.a_2 o properties);

        @g.b.f_2(a = "/users/{userId}")
        g.b_2<UserProfile> fetchUser(@s(a = "userId") String userId);

        @g.b.o(a = "/t/posts/{platform}/version")
        g.b_2<i> postUrlVersionQuery(@s(a = "platform")String pltform,
            @g.b.a_2 l jsonBody);

        @g.b.f_2(a = "/users/{userId}/properties")
        g.b_2<o> getSingleProperty(@s(a = "userId") String userId,
                                               @t(a = "propertyName") String propertyName,
                                               @t(a = "mode") String mode);

        @g.b.f_2(a = "users/{userId}/devices")
        g.b_2<BindingDevice.BindingDeviceListWrapper> fetchBindingDevices(@s(a = "userId") String userId);
    }
}
