package com.sydavia.seriousyaboutyfifabbhagj;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config of the app that is open, as the back-end's GetConfig reply gives it, and the device's
 * push token.
 */
public class Config {
    public enum MenuType {
        None,
        Toolbar
    }

    public static String appId;
    public static String name;
    public static String url;
    public static MenuType menuType;
    public static String gcm_token;

    /**
     * Throws when the reply is not a config, leaving the fields as they were.
     */
    public static void parseConfig(String response, Context context) throws JSONException {
        JSONObject config = new JSONObject(response);
        String id = config.getString("ApplicationId");
        String pageUrl = config.getString("Url");
        name = config.optString("Name");
        menuType = "Toolbar".equals(config.optString("MenuType")) ? MenuType.Toolbar : MenuType.None;
        appId = id;
        url = pageUrl;
    }
}
