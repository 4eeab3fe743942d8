/*
 * Gets this device's GCM token and registers it with the app server, first for the app id in the
 * starting intent and then for each saved favourite. onHandleIntent runs on the IntentService
 * worker thread. It fetches the token, publishes it in Config.gcm_token and compares it with the
 * token saved in preferences, asking the server to unregister the old token when they differ.
 * Server replies come back through onData with a request code. A successful registration saves the
 * token and starts the next one, so mAppId, mToken and favouriteList are state shared between
 * these calls.
 */
package com.sydavia.seriousyaboutyfifabbhagj.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydavia.seriousyaboutyfifabbhagj.Config;
import com.sydavia.seriousyaboutyfifabbhagj.FavouritesHelper;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.sydavia.seriousyaboutyfifabbhagj.SearchResult;
import com.sydavia.seriousyaboutyfifabbhagj.WebService;
import com.sydavia.seriousyaboutyfifabbhagj.XmlElement;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationIntentService extends IntentService implements WebService.Listener {

    private static final String TAG = "RegIntentService";
    /**
     * App id sent with the next request: it starts as the intent's "appId" extra and becomes each
     * favourite's id in turn.
     */
    private String mAppId;
    private static final String[] TOPICS = {"global"};
    private String mToken;
    /**
     * Queue of apps still to register; onData takes its head after each successful registration
     * and then removes it.
     */
    ArrayList<SearchResult> favouriteList = new ArrayList<>();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network and can throw, which is why it runs on the worker
            // thread; any failure ends in the catch below.
            mToken = instanceID.getToken(getString(R.string.google_project_no),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            Config.gcm_token = mToken;

            // This must be set before the unregister and register calls below, because both read
            // mAppId.
            mAppId = intent.getStringExtra("appId");
            Log.i(TAG, "mAppId " + mAppId);

            // A null default means no token has ever been accepted by the server on this device.
            String oldToken = sharedPreferences.getString(getString(R.string.pref_gcm_token), null);

            if (oldToken != null) {
                // Example: stored "A" and fetched "B" unregisters "A" and then registers "B";
                // stored "B" and fetched "B" skips both calls.
                if (mToken.equals(oldToken) == false) {
                    unregisterWithSydaVia(oldToken);
                    oldToken = null;
                }
            }

            // Only a new or changed token triggers registration; an unchanged stored token does
            // nothing further. The token is stored once the server accepts it (onData), so a
            // refused or failed registration is tried again on the next run.
            if (oldToken == null) {
                registerWithSydaVia(mToken);
                // The list must be filled before onData handles the first registration reply,
                // because that handler drains it.
                favouriteList = FavouritesHelper.getFavourites(sharedPreferences);
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh -- " + e.getMessage());
            // Removing the saved token makes the next run treat the device as unregistered and
            // register again.
            sharedPreferences.edit().remove(getString(R.string.pref_gcm_token)).apply();
        }
    }

    private void registerWithSydaVia(String token) {

        String url = getString(R.string.sydavia_gcm_registration);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicationId", mAppId));
        params.add(new BasicNameValuePair("deviceToken", token));
        // The boolean resource is sent as the text "true" or "false".
        params.add(new BasicNameValuePair("isDirectory", String.valueOf(getResources().getBoolean(R.bool.is_directory))));
        params.add(new BasicNameValuePair("deviceType", "Android"));
        params.add(new BasicNameValuePair("externalKey", ""));
        params.add(new BasicNameValuePair("messagingService", "GCM"));

        // The request code tells onData which kind of reply it is handling.
        new WebService(getApplicationContext(), url, this, WebService.HttpMethod.GET, WebService.RequestCode.GCM_Register).execute(params.toArray(new NameValuePair[]{}));
    }


    private void unregisterWithSydaVia(String token) {

        String url = getString(R.string.sydavia_gcm_unregistration);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicationId", mAppId));
        params.add(new BasicNameValuePair("deviceToken", token));
        params.add(new BasicNameValuePair("deviceType", "Android"));

        new WebService(getApplicationContext(), url, this, WebService.HttpMethod.GET, WebService.RequestCode.GCM_Unregister).execute(params.toArray(new NameValuePair[]{}));
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        // parseBoolean gives true only for the text "true" in any letter case; any other reply
        // text, including null, counts as failure.
        boolean status = Boolean.parseBoolean(new XmlElement(data).getText());

        switch (requestCode) {
            case GCM_Register:

                if (status == true) {
                    // The saved token is what the next run compares against.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.pref_gcm_token), mToken).commit();
                    Log.d(TAG, "Device registered with server: " + data);

                    // register the same token for each remaining favourite app, one after another
                    if (favouriteList.size() != 0) {
                        // Example: with favourites [X, Y], the first success registers X and
                        // leaves [Y], the next registers Y and leaves [], and the one after stops
                        // the chain; any failure also stops it.
                        mAppId = favouriteList.get(0).getId();
                        registerWithSydaVia(mToken);
                        favouriteList.remove(0);
                    }

                } else {
                    Log.d(TAG, "Failed to registered device with server: " + data);
                }
                break;


            case GCM_Unregister:
                // Only logged: the reply status is not checked for unregistration.
                Log.d(TAG, "Removed device registration from the server: " + data);
                break;
        }
    }
}
