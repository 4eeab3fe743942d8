// Stand-in for the Play services class GcmListenerService: the push host starts it with an intent
// holding one message ("from" plus the data extras); it hands the message to
// onMessageReceived and stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    /** Called for each message; subclasses override it. Does nothing here. */
    public void onMessageReceived(String from, Bundle data) {
    }

    /**
     * Delivers the message in {@code intent} on the calling (main) thread, then stops this
     * start. An intent without extras gives an empty data bundle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle data = intent.getExtras();
                onMessageReceived(intent.getStringExtra("from"), data != null ? data : new Bundle());
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
