package com.normezo.mdmedical.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * The app's one Gson, and the JSON objects that the server's property calls send.
 */
public class GsonHelper {
    private static final GsonHelper INSTANCE = new GsonHelper();
    private final Gson gson = new Gson();

    public static GsonHelper getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }

    /** {key: value}, e.g. one user property to save. */
    public JsonObject createJsonObject(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    public JsonElement convertJsonObject(JSONObject jsonObject) {
        return new JsonParser().parse(jsonObject.toString());
    }
}
