// Stand-in for the Play services class GoogleCloudMessaging: here only the scope name the app
// asks InstanceID for GCM tokens with.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
