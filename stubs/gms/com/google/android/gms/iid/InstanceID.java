// Stand-in for the Play services class InstanceID: makes random tokens (one per authorized
// entity and scope) and keeps them in a private SharedPreferences file of its own, so the same
// token comes back until InstanceIDListenerService renews them.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid";
    private static final String KEY_PREFIX = "token|";
    private static final Object LOCK = new Object();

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
     *
     * @throws IOException if the entity or scope is missing or the token cannot be stored
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = KEY_PREFIX + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = newToken(authorizedEntity);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token");
                }
            }
            return token;
        }
    }

    /**
     * Replaces every kept token with a new one, as happens on a token rotation, so the next
     * getToken for the same entity and scope returns a different token.
     */
    void renewTokens() throws IOException {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(KEY_PREFIX)) {
                    continue;
                }
                String rest = key.substring(KEY_PREFIX.length());
                String entity = rest.substring(0, rest.lastIndexOf('|'));
                editor.putString(key, newToken(entity));
            }
            if (!editor.commit()) {
                throw new IOException("could not store the tokens");
            }
        }
    }

    private static String newToken(String authorizedEntity) {
        return authorizedEntity + ":" + UUID.randomUUID().toString().replace("-", "");
    }
}
