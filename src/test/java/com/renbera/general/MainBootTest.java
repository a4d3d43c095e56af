/*
 * Robolectric tests of Main booting against the stub API server. They cover this build's own boot
 * into its listing, load_app boots of apps picked in search into the home that matches their
 * layout, a forwarded push, and the dialogs for disabled, outdated and unknown apps. setUp starts
 * the server, clears ConfigurationManager's singleton by reflection and keeps the application
 * handler. loadApp sets the current app and starts Main with load_app, and dialogTitleAfter polls
 * the latest alert dialog until it has a title.
 */
package com.renbera.general;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.listing.ListingHomeActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Boot of this build, and of apps chosen in search (load_app), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainBootTest {
    private ApplicationHandler handler;
    /**
     * A field because the waitFor lambdas assign it, and a lambda cannot assign a local variable.
     */
    private Intent started;
    /**
     * Set by loadApp so a test can read fields of the Main it started;
     * bootsThisBuildIntoItsListing uses its own local instead.
     */
    private Main main;

    @Before
    public void setUp() throws Exception {
        com.renbera.stubs.server.StubApiServer.start();
        // The static field is reached by reflection because it is private.
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the singleton keeps the previous test's application
        handler = (ApplicationHandler) RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootsThisBuildIntoItsListing() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The footer text joins a fixed label, a bullet and the version string.
        assertEquals("Powered by our app platform  \u2022 26.5.0", ((TextView) main.findViewById(R.id.poweredByVersion)).getText().toString());
        waitFor(() -> (started = nextStarted()) != null);
        assertEquals(ListingHomeActivity.class.getName(), started.getComponent().getClassName());
        // This build boots as its own app, 877, and loads that app's listing.
        assertEquals("877", handler.getCurrentApp().getAppId());
        assertEquals("Cedar Wellness Center", handler.getCurrentListing().getName());
    }

    @Test
    public void loadAppOpensTheHomeOfItsLayoutWithThePush() throws Exception {
        // The notification's own extra names; the assertions below check that Main forwards them
        // under HomeActivity's push extra names.
        Intent push = new Intent().putExtra("notification_id", "p12").putExtra("notification_message", "Summer programs")
                .putExtra("notification_module_id", "m8");
        loadApp("900", push);
        waitFor(() -> (started = nextStarted()) != null);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Summer programs", started.getStringExtra("com.renbera.push_message_text"));
        assertEquals("m8", started.getStringExtra("moduleID"));

        loadApp("910", new Intent()); // layout style "horizontal", status "Empty", old version
        waitFor(() -> (started = nextStarted()) != null);
        assertEquals(HomeHorizontalActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void disabledAndOutdatedAppsStopAtTheirDialog() throws Exception {
        // Each app gets up to 10 seconds to reach a dialog with a title.
        assertEquals("App Disabled", dialogTitleAfter("920", 10000));
        assertEquals("Update Needed", dialogTitleAfter("930", 10000));
        // Main keeps the package name for the store link its Update button opens.
        assertEquals("com.renbera.cwc_877", main.packageName); // the store id behind its Update button
        // Neither dialog was followed by starting another activity.
        assertNull(nextStarted());
    }

    @Test
    public void bootWithoutConfigurationEndsInConnectionError() throws Exception {
        // an app the backend does not know: the fetch fails and boot cannot move on
        assertEquals("Connection Error", dialogTitleAfter("999", 20000));
    }

    private void loadApp(String appId, Intent intent) {
        AppObject app = new AppObject();
        app.setAppId(appId);
        app.setApiKey("key" + appId);
        handler.setCurrentApp(app);
        ConfigurationManager.getInstance(handler).setHomeInfo(null); // as app search leaves it
        main = Robolectric.buildActivity(Main.class, intent.putExtra("load_app", true)).setup().get();
    }

    private String dialogTitleAfter(String appId, long millis) throws Exception {
        // Clearing old dialogs keeps a previous title from ending the wait at once.
        ShadowAlertDialog.reset();
        loadApp(appId, new Intent());
        long end = System.currentTimeMillis() + millis;
        // If the deadline passes with no titled dialog, the result is "".
        while (title().isEmpty() && System.currentTimeMillis() < end) { // the loading dialog has no title
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return title();
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog has been shown yet.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }
}
