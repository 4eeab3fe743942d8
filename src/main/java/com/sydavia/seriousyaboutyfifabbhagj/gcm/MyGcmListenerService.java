/*
 * Turns each incoming GCM push message into a notification on the device. onMessageReceived logs
 * the sender and payload and passes the Bundle to sendNotification. sendNotification reads the
 * message, BroadcastId and appId, and records in the default shared preferences that a
 * notification is pending and which app id came last. It then posts a notification whose tap opens
 * MainActivity with those values as extras, and sends a "NOTIF-MMA" broadcast last.
 */
package com.sydavia.seriousyaboutyfifabbhagj.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sydavia.seriousyaboutyfifabbhagj.MainActivity;
import com.sydavia.seriousyaboutyfifabbhagj.R;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Data: " + data.toString());

        sendNotification(data);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(Bundle data) {

        // Each getString returns null when its key is absent, and those nulls are passed unchanged
        // into the preferences and the intent extras below.
        String message = data.getString("message");
        String broadcastId = data.getString("BroadcastId");
        String appId = data.getString("appId");
        Log.d(TAG, "Message: " + message);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both edits use commit(), which writes synchronously, so the flag and app id are saved
        // before the broadcast at the end goes out to any receiver that reads them.
        prefs.edit().putBoolean("pendingNotification", true).commit();
        prefs.edit().putString("recent_app_id", appId).commit();

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gcm_message", message);
        intent.putExtra("broadcastId", broadcastId);
        intent.putExtra("appId", appId);


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // replaces its extras with the newest message, appId and broadcastId.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Notification notification;
        // From API 26 a notification must name a channel, so channel "0" is created here on each
        // message; creating it again with the same id leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = null;
            String id = String.valueOf(0);
            CharSequence name = getResources().getString(R.string.app_name);
            // High importance allows the notification to make its sound and to show as a heads-up
            // alert.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(id, name,importance);
            mNotificationManager.createNotificationChannel(mChannel);

            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.star_big_off)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setChannelId(id)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
                    .build();
        }else{
            // Before API 26 channels do not exist, so this builder is the same as the one above
            // except that it sets no channel id.
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.star_big_off)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent)
                    .build();
        }

        // The fixed id 0 makes each new message replace the notification already shown rather than
        // add a second one.
        mNotificationManager.notify(0, notification);

        // The broadcast carries no extras, so receivers must read the details from the preferences
        // written above.
        this.sendBroadcast(new Intent("NOTIF-MMA"));
    }
}
