/*
 * Runs a JDK HttpServer on the loopback address at a free port and points AppConfig's base host at
 * it, so UserSettingRepository and UserProfileViewModel reach it instead of a real API. The server
 * looks up a status and body for each "METHOD uri" in answers, answers 404 with "{}" otherwise,
 * and records every request body in posted. Results reach the LiveData from Rx threads, so await
 * idles the main looper in a loop until the value matches, for up to ten seconds. Each test states
 * what should be stored in the prefs and what the screen should see for a given server answer.
 */
package com.normezo.mdmedical.viewmodel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.models.DeviceSettings;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.models.Unit;
import com.normezo.mdmedical.models.UserSetting;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.viewmodel2.store.UserProfilePrefs;
import com.normezo.mdmedical.viewmodel2.store.UserSettingPrefs;
import com.normezo.mdmedical.web.model.UserProfile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/** How the repositories turn the API server's answers into the Resources the screens observe. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryMappingTest {
    /**
     * Property names serve both as query parameters and as keys in the JSON bodies.
     */
    private static final String SETTINGS = "normezo.amazfit.mdmedical.settings";
    private static final String SLEEP_SILENT = SETTINGS + ".sleepsilent";
    private static final String UNIT = "normezo.amazfit.mdmedical.user.unit";

    /** Answers per "METHOD path?query": status and body; also keeps the bodies posted. */
    private final Map<String, String[]> answers = new HashMap<>();
    /**
     * Keyed like answers; GET bodies are stored too, as empty strings, so containsKey shows that a
     * request was made.
     */
    private final Map<String, String> posted = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Keeper2.init(RuntimeEnvironment.getApplication());
        Keeper2.setUserId("u1");
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The body is read and recorded before answering, so requests without a canned answer
            // are still logged.
            posted.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Looked up per request, so a test can change or remove an answer between calls.
            String[] answer = answers.getOrDefault(key, new String[]{"404", "{}"});
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The trailing slash lets relative API paths resolve against the server root.
        AppConfig.getInstance().setBaseHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main looper until the observed value passes the check (the work runs on Rx threads). */
    private static <T> Resource<T> await(LiveData<Resource<T>> data, Predicate<Resource<T>> done) {
        // Ten second deadline; on timeout the error shows the last value seen.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Resource<T> value = data.getValue();
            if (value != null && done.test(value)) return value;
            // Gives the Rx worker threads a chance to run between polls.
            Thread.yield();
        }
        throw new AssertionError("no matching value, last " + data.getValue());
    }

    /**
     * The value is added as a string property, so a nested JSON value is sent escaped as a string;
     * the assertions expect it back as that same raw string.
     */
    private static String json(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o.toString();
    }

    @Test
    public void settingsFromTheServerAreMergedIntoTheStoredOnes() {
        // A field set only locally, used to show that the merge keeps what the server does not
        // send.
        UserSetting stored = UserSetting.createNew();
        stored.setLastLogOnPhone("phone-1");
        new UserSettingPrefs().setSetting(stored);
        // Settings are fetched in RANGE mode and the unit in SINGLE mode; both answers are needed
        // before the merged setting is complete.
        answers.put("GET /users/u1/properties?propertyName=" + SETTINGS + "&mode=RANGE",
                new String[]{"200", json(SLEEP_SILENT, "{\"enable\":true,\"startH\":22}")});
        answers.put("GET /users/u1/properties?propertyName=" + UNIT + "&mode=SINGLE",
                new String[]{"200", json(UNIT, "{\"distance\":1,\"weight\":2,\"height\":1}")});

        // each sync stores the merged setting, then tells the screen
        Resource<UserSetting> res = await(new UserSettingRepository().loadSettings(), r ->
                r.status == Resource.Status.SUCCESS && new UserSettingPrefs().getSetting().getUnit() != null
                        && new UserSettingPrefs().getSetting().getDeviceSettings() != null);
        // A SUCCESS could be seen after only one of the two syncs, so the wait also requires the
        // unit and the device settings in the prefs. The sleep-silent value stays the raw JSON
        // string the server sent.
        assertEquals("{\"enable\":true,\"startH\":22}", res.data.getDeviceSettings().sleepSilent);
        assertEquals(2, res.data.getUnit().getWeightUnit());
        UserSetting kept = new UserSettingPrefs().getSetting();
        // The local phone field survives the merge, and the distance unit 1 comes from the server.
        assertEquals("phone-1", kept.getLastLogOnPhone());
        assertEquals(1, kept.getUnit().getDistanceUnit());
    }

    @Test
    public void savingDeviceSettingsReportsTheServersAnswer() {
        new UserSettingPrefs().setSetting(UserSetting.createNew());
        DeviceSettings settings = new DeviceSettings();
        settings.sleepSilent = "{\"enable\":false}";

        // A 500 answer must end in ERROR and leave the stored device settings null.
        answers.put("POST /users/u1/properties", new String[]{"500", "{}"});
        Resource<Void> refused = await(new UserSettingRepository().saveDeviceSettings(settings),
                r -> r.status != Resource.Status.LOADING);
        assertEquals(Resource.Status.ERROR, refused.status);
        assertNull(new UserSettingPrefs().getSetting().getDeviceSettings());

        // The answer is replaced between calls; the handler reads it per request.
        answers.put("POST /users/u1/properties", new String[]{"200", "{}"});
        // the screen is told first, then the setting is stored
        Resource<Void> saved = await(new UserSettingRepository().saveDeviceSettings(settings),
                r -> r.status != Resource.Status.LOADING && new UserSettingPrefs().getSetting().getDeviceSettings() != null);
        // After the existing comment's order, the wait also polls the prefs until the setting is
        // stored.
        assertEquals(Resource.Status.SUCCESS, saved.status);
        // The posted body wraps the property name and its string value in a properties object.
        assertEquals("{\"properties\":" + json(SLEEP_SILENT, "{\"enable\":false}") + "}",
                posted.get("POST /users/u1/properties"));
        assertEquals("{\"enable\":false}", new UserSettingPrefs().getSetting().getDeviceSettings().sleepSilent);
    }

    @Test
    public void aProfileIsStoredWhenTheServerHasOneAndKeptWhenItHasNone() {
        // A 200 answer with a profile is returned to the screen and also stored in the prefs.
        answers.put("GET /users/u1", new String[]{"200", "{\"userId\":\"u1\",\"nickName\":\"Ann\",\"height\":170}"});
        Resource<UserProfile> loaded = await(new UserProfileViewModel().getProfileByType(2),
                r -> r.status == Resource.Status.SUCCESS);
        assertEquals("Ann", loaded.data.getNickName());
        assertEquals("Ann", new UserProfilePrefs().getProfile().getNickName());

        // Without an answer the server replies 404 with "{}"; the view model still reports SUCCESS
        // but with null data.
        answers.remove("GET /users/u1");
        Resource<UserProfile> missing = await(new UserProfileViewModel().getProfileByType(2),
                r -> r.status == Resource.Status.SUCCESS);
        assertNull(missing.data);
        assertTrue(posted.containsKey("GET /users/u1"));
        // The profile stored by the first call is kept when the server has none.
        assertEquals("Ann", new UserProfilePrefs().getProfile().getNickName());
    }
}
