// Stand-in for the Play services class InstanceID: makes random tokens (one per authorized
// entity and scope) and keeps them in a private SharedPreferences file of its own, so the same
// token comes back until InstanceIDListenerService renews them.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid";
    private static final String KEY_PREFIX = "token|";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The kept token for {@code authorizedEntity} (e.g. the sender's project number) and
     * {@code scope}, made and stored first if there is none. {@code extras} are not used here.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = KEY_PREFIX + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = newToken(authorizedEntity);
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    /**
     * Replaces every kept token with a new one, as happens on a token rotation, so the next
     * getToken for the same entity and scope returns a different token.
     */
    void renewTokens() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            String rest = key.substring(KEY_PREFIX.length());
            editor.putString(key, newToken(rest.substring(0, rest.lastIndexOf('|'))));
        }
        editor.commit();
    }

    private static String newToken(String authorizedEntity) {
        return authorizedEntity + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
