// Stand-in for the Play services class GoogleApiClient: holds the APIs and listeners the app
// built it with; connect() reports the result asynchronously on the main looper (there is no
// remote service here, so connecting succeeds when GooglePlayServicesUtil says SUCCESS).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /** Told when the client has connected or lost its connection. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when connecting failed. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Collects what a client needs; build() makes it. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /**
     * Starts connecting. The outcome comes later through a Handler on the main looper:
     * onConnected(null) on each ConnectionCallbacks, or onConnectionFailed on each
     * OnConnectionFailedListener if the services are not available. Calling it while already
     * connected or connecting does nothing.
     */
    public void connect() {
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnecting();
            }
        });
    }

    private void finishConnecting() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        synchronized (this) {
            connecting = false;
            connected = status == ConnectionResult.SUCCESS;
        }
        if (status == ConnectionResult.SUCCESS) {
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(status, null);
            for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /** Ends the connection; isConnected() is false until connect() succeeds again. */
    public synchronized void disconnect() {
        connected = false;
    }

    /** True once connect() has finished successfully. */
    public synchronized boolean isConnected() {
        return connected;
    }

    /** The context the client was built with; the APIs use it to reach Android services. */
    public Context getContext() {
        return context;
    }
}
