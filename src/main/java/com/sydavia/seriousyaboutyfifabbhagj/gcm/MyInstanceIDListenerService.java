package com.sydavia.seriousyaboutyfifabbhagj.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Runs registration again whenever the token is rotated.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // The new token is registered for the directory's app id, as on launch.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("appId", "YOUR_APP_ID");
        startService(intent);
    }
}
