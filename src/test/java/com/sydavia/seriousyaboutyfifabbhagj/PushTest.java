/*
 * Robolectric tests of the push path. A message delivered to MyGcmListenerService must post a
 * notification, store a pending flag and the recent app id in preferences, and light the alerts
 * indicator of the directory menu. When the notification centre is already open, the push must
 * reload that list instead of lighting the indicator. The last test runs RegistrationIntentService
 * and MyInstanceIDListenerService by hand and checks the records kept in the server field's
 * registration list. The activity, preferences and polling come from AppTestBase helpers.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydavia.seriousyaboutyfifabbhagj.adapter.ItemMenuListAdapter;
import com.sydavia.seriousyaboutyfifabbhagj.gcm.MyGcmListenerService;
import com.sydavia.seriousyaboutyfifabbhagj.gcm.MyInstanceIDListenerService;
import com.sydavia.seriousyaboutyfifabbhagj.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {
    /**
     * Delivers one message as a start command carrying the extras the listener reads. It then
     * drains the main looper, so anything the delivery queued on the main thread has run before
     * the caller asserts.
     */
    private static void push(String appId, String message) {
        Intent intent = new Intent().putExtra("from", "sender").putExtra("appId", appId)
                .putExtra("message", message).putExtra("BroadcastId", "b-1");
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean alertsLit(MainDirectoryActivity activity) {
        // Reads the indicator flag straight from the menu list's adapter. The cast assumes
        // R.id.list_menu is backed by an ItemMenuListAdapter.
        return ((ItemMenuListAdapter) ((ListView) activity.findViewById(R.id.list_menu)).getAdapter()).isShowNotificationIndicator();
    }

    @Test
    public void incomingPushNotifiesStoresItAndLightsTheAlerts() {
        MainDirectoryActivity activity = launchDirectory();
        push("app-cafe-aroma", "Happy hour");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's getNotification takes a notification id, so this is the notification
        // posted with id 0 and no tag.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("0", notification.getChannelId());
        assertEquals("Happy hour", shadowOf(notification).getContentText().toString());
        assertEquals("My Mobile App Directory", shadowOf(notification).getContentTitle().toString());
        // The content intent is a PendingIntent, and its saved intent shows what a tap opens. Its
        // extras show what the activity receives; note that the push text arrives under the key
        // gcm_message, not message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("app-cafe-aroma", tap.getStringExtra("appId"));
        assertEquals("Happy hour", tap.getStringExtra("gcm_message"));
        // These two values are checked in preferences rather than only in the UI, because a later
        // start reads the pending flag; the third test covers that.
        assertTrue(prefs().getBoolean("pendingNotification", false));
        assertEquals("app-cafe-aroma", prefs().getString("recent_app_id", null));
        assertTrue(alertsLit(activity));
    }

    @Test
    public void pushWhileTheNotificationCentreIsOpenReloadsIt() throws Exception {
        storeFavourites(app("app-cafe-aroma", "Cafe Aroma"));
        final MainDirectoryActivity activity = launchDirectory();
        // In these tests, position 5 of the menu opens the notification centre.
        activity.navigate(5);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView rows = activity.findViewById(R.id.container).findViewById(R.id.listview);
        // The centre fills its list asynchronously. The test polls until an adapter exists and
        // keeps that instance, so that a replacement can be detected after the push.
        waitFor(() -> rows.getAdapter() != null);
        final ListAdapter before = rows.getAdapter();

        push("app-cafe-aroma", "Happy hour");
        // With the centre open, the push must not light the indicator; the centre's list is
        // reloaded instead.
        assertFalse(alertsLit(activity));
        waitFor(() -> rows.getAdapter() != before && rows.getAdapter() != null);
        // Only Cafe Aroma is a favourite here, so every row belongs to it. RulesTest sees the same
        // three Cafe Aroma rows, next to one Cafe Bella row.
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void pendingPushLightsTheAlertsOnTheNextStartUntilTheCentreIsOpened() {
        // Seeds the flag as if a push had arrived earlier. commit writes synchronously, so the
        // launch that follows already sees it.
        prefs().edit().putBoolean("pendingNotification", true).commit();
        MainDirectoryActivity activity = launchDirectory();
        assertTrue(alertsLit(activity));

        // The read uses a default of true, so the assertion fails if the key was merely removed.
        // Opening the centre must actually write false and switch the indicator off.
        activity.navigate(5);
        assertFalse(alertsLit(activity));
        assertFalse(prefs().getBoolean("pendingNotification", true));
    }

    @Test
    public void tokenRefreshUnregistersTheOldTokenAndRegistersTheNewOne() throws Exception {
        // The intent service is built and handleIntent is called directly. The appId extra is
        // expected to reach the server as the record's applicationId.
        Intent launch = new Intent().putExtra("appId", "YOUR_APP_ID");
        Robolectric.buildIntentService(RegistrationIntentService.class, launch).create().handleIntent();
        // The test polls instead of asserting at once, because the server record and the saved
        // token may appear only after handleIntent returns.
        waitFor(() -> server.registrations.size() == 1 && prefs().getString("pref_gcm_token", null) != null);
        String oldToken = prefs().getString("pref_gcm_token", null);

        // A token refresh must not register by itself. It must start RegistrationIntentService,
        // which the shadow application records as the next started service, and the test then runs
        // that intent by hand.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, restart).create().handleIntent();
        // After the second run, all three must hold together: the first record is marked
        // unregistered, a second record exists, and the stored token differs from the old one.
        waitFor(() -> server.registrations.size() == 2 && server.registrations.get(0).unregistered
                && !oldToken.equals(prefs().getString("pref_gcm_token", null)));

        String newToken = prefs().getString("pref_gcm_token", null);
        // The new server record must carry the token now saved in preferences, together with the
        // app id from the first launch intent.
        assertEquals(newToken, server.registrations.get(1).deviceToken);
        assertEquals("YOUR_APP_ID", server.registrations.get(1).applicationId);
    }
}
