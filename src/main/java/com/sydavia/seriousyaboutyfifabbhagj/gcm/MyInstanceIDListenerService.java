package com.sydavia.seriousyaboutyfifabbhagj.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Runs registration again whenever the token is rotated.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // This intent carries no "appId" extra, so the registration request sends a null
        // application id.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
