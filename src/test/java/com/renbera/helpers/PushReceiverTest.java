/*
 * Robolectric tests of push handling with app 900 as the current app. The first test sends a
 * receive broadcast and checks the notification's text. It checks that tapping the notification
 * opens Main with the message and module ids. It then boots Main with load_app against the stub
 * server and checks that the push reaches HomeActivity, with one registration request sent. The
 * second test checks that registration ids are stored per app and removed by unregistering. setUp
 * resets ConfigurationManager's singleton and makes app 900 current.
 */
package com.renbera.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.HomeActivity;
import com.renbera.general.Main;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.stubs.server.StubApiServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration state and a received push through the notification to Main and home. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private ApplicationHandler app;

    @Before
    public void setUp() throws Exception {
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the singleton keeps the previous test's application
        app = (ApplicationHandler) RuntimeEnvironment.getApplication();
        // Each test starts with app 900 as the current app.
        app.setCurrentApp(app("900"));
    }

    @Test
    public void receivedPushOpensMainWhichForwardsItHome() throws Exception {
        StubApiServer.start();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Summer programs are open.")
                .putExtra("message_id", "p12").putExtra("module_id", "m8"));
        idle();
        // The notification posted with id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Summer programs are open.", shadowOf(notification).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        assertEquals("p12", tap.getStringExtra(A3Notification.NOTIFICATION_ID));
        assertEquals("m8", tap.getStringExtra(A3Notification.NOTIFICATION_MODULE_ID));

        // the user is in app 900 (picked through search), so Main reloads it and goes home
        Main main = Robolectric.buildActivity(Main.class, tap.putExtra("load_app", true)).setup().get();
        Intent home = null;
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, for Main to start the home.
        for (int i = 0; i < 200 && home == null; i++) {
            idle();
            Thread.sleep(25);
            home = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("p12", home.getStringExtra("com.renbera.push_message_id"));
        assertEquals("Summer programs are open.", home.getStringExtra("com.renbera.push_message_text"));
        assertEquals("m8", home.getStringExtra("moduleID"));
        // Only one REGISTER broadcast is sent during the whole test.
        assertEquals(1, registerRequests());
    }

    @Test
    public void registrationIsKeptPerAppUntilUnregistered() {
        // GCM_IS_NULL means no registration id is stored for the current app.
        assertEquals(ApplicationHandler.GCM_IS_NULL, app.gcmIsRegistered());
        app.gcmRegistration();
        // gcmRegistration sends a single REGISTER broadcast.
        assertEquals(1, registerRequests());
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-900"));
        idle();
        assertEquals("reg-900", app.gcmIsRegistered());

        AppObject app900 = app.getCurrentApp();
        app.setCurrentApp(app("877"));
        // The id was stored under app 900, so app 877 has none.
        assertEquals(ApplicationHandler.GCM_IS_NULL, app.gcmIsRegistered());
        app.gcmUnregistration(app900);
        app.setCurrentApp(app900);
        assertEquals(ApplicationHandler.GCM_IS_NULL, app.gcmIsRegistered());
        // The broadcasts so far are REGISTER, REGISTRATION and then UNREGISTER, so the third one,
        // index 2, is the unregister request.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getBroadcastIntents().get(2).getAction());
    }

    private int registerRequests() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Counts only REGISTER broadcasts, not REGISTRATION or UNREGISTER.
            if ("com.google.android.c2dm.intent.REGISTER".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static AppObject app(String id) {
        AppObject app = new AppObject();
        app.setAppId(id);
        app.setApiKey("key" + id);
        return app;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
