/*
 * Launches the directory activity and checks its first state: the main-screen fragment in the
 * container, the seven-row drawer menu with its header name, a count of zero favourites, and the
 * registration service started with an appId extra.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sydavia.seriousyaboutyfifabbhagj.fragments.directory.NewMainScreenFragment;
import com.sydavia.seriousyaboutyfifabbhagj.gcm.RegistrationIntentService;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchOpensTheMainScreenWithTheDrawerAndStartsRegistration() {
        MainDirectoryActivity activity = launchDirectory();

        assertEquals("Main Screen", text(activity, R.id.header_title));
        assertEquals(NewMainScreenFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        ListView menu = activity.findViewById(R.id.list_menu);
        assertEquals(7, menu.getAdapter().getCount());
        assertEquals("My Mobile App Directory", text(activity.findViewById(R.id.navigation_view), R.id.tv_name));
        assertEquals("0 favourites", text(activity, R.id.tv_favourites));

        // getNextStartedService returns the first started service intent still queued, so the
        // registration service must be the first service the activity starts.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals("YOUR_APP_ID", service.getStringExtra("appId"));
    }
}
