// Stand-in for the Play services class InstanceIDListenerService: started by its host when the
// tokens rotate, it renews the tokens InstanceID keeps, tells the app through onTokenRefresh
// and stops itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    /** Called after the tokens were renewed; subclasses override it. Does nothing here. */
    public void onTokenRefresh() {
    }

    /**
     * Renews the kept tokens (the next InstanceID.getToken gives a new one), then calls
     * onTokenRefresh on the calling (main) thread and stops this start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InstanceID.getInstance(this).renewTokens();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
