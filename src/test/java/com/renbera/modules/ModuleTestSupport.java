/*
 * Builds and drives module screens under Robolectric. moduleIntent starts the stub API server,
 * clears the configuration singleton, installs a current app and fetches configuration, polling
 * until the requested module id resolves; it then pairs that module into a launch intent. open
 * runs the target activity through setup with that intent. waitFor, which both rely on, alternates
 * draining the main looper with short sleeps, and nextStarted and text read results back.
 */
package com.renbera.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.AppSupport;
import com.renbera.general.ApplicationHandler;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.stubs.server.StubApiServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a module of full app 900 from the stub server, as home does. */
public class ModuleTestSupport {

    public static Intent moduleIntent(String moduleId) throws Exception {
        StubApiServer.start();
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the singleton keeps the previous test's application
        AppObject current = new AppObject();
        current.setAppId("900");
        current.setApiKey("key900");
        ((ApplicationHandler) RuntimeEnvironment.getApplication()).setCurrentApp(current);
        final ConfigurationManager config = ConfigurationManager.getInstance(RuntimeEnvironment.getApplication());
        // The callbacks are empty because success is detected by polling for the module below, not
        // through this listener.
        config.fetchConfiguration(new ConfigurationFetchCompletion() {
            public void configurationFetchSuccessful() { }
            public void configurationFetchFailed() { }
            public void configurationFetchPresentDialog(int dialog) { }
        });
        waitFor(() -> config.getSingleModule(moduleId) != null);
        // A built but never set-up Activity serves only as the Context argument.
        return AppSupport.pairModuleIntent(config.getSingleModule(moduleId), Robolectric.buildActivity(Activity.class).get());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The condition is already true, so this only drains the main looper once after setup.
        waitFor(() -> true);
        return activity;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idle plus a 20 ms sleep, about ten seconds. On timeout it
        // returns quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs even when the condition held at once, so queued main-thread work is always flushed
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
