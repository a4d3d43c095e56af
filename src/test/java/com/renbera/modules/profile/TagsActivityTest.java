/*
 * Checks the interests screen against StubApiServer for user 501 of app 877, which has no
 * configuration. open builds the activity and waits until four tags are listed. tap clicks a row,
 * and waitForServer polls the server's tag JSON until it holds the expected selection. The test
 * toggles one tag, reopens to see the change was stored, then toggles it back so the stub data is
 * as before.
 */
package com.renbera.modules.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.stubs.server.StubApiServer;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interests screen lists the server's tags for user 501 (app 877); a tap is saved. */
@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {

    @Test
    public void listsTogglesAndKeepsTags() throws Exception {
        StubApiServer.start();
        ApplicationHandler handler = (ApplicationHandler) RuntimeEnvironment.getApplication();
        AppObject app = new AppObject();
        app.setAppId("877");
        handler.setCurrentApp(app);
        ConfigurationManager.getInstance(handler).setHomeInfo(null); // listing app: no configuration

        TagsActivity tags = open();
        assertEquals("My Interests", ((TextView) tags.findViewById(R.id.feature_title)).getText().toString());
        ListView list = tags.findViewById(R.id.tags_list);
        // Items are tag titles, and the checked state shows which tags the server has as selected.
        assertEquals("Yoga", list.getItemAtPosition(0));
        assertEquals("Meditation", list.getItemAtPosition(1));
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));

        tap(list, 0);
        // The server's JSON is polled to confirm Yoga was sent as selected, rather than relying on
        // the list's own check mark.
        waitForServer("\"t1\",\"title\":\"Yoga\",\"selected\":true");

        // A new activity loads again from the server, so Yoga showing checked proves the selection
        // was stored.
        ListView reopened = open().findViewById(R.id.tags_list);
        assertTrue(reopened.isItemChecked(0));
        assertTrue(reopened.isItemChecked(1));
        assertFalse(reopened.isItemChecked(2));

        tap(reopened, 0); // restore the shared data
        waitForServer("\"t1\",\"title\":\"Yoga\",\"selected\":false");
    }

    private static TagsActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagsActivity.class)
                .putExtra("com.renbera.modules.profile.tags.endUserId", "501");
        TagsActivity activity = Robolectric.buildActivity(TagsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.tags_list);
        // Polls up to 400 times at 25 ms until four tags are listed, then asserts exactly four.
        for (int i = 0; i < 400 && list.getCount() < 4; i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertEquals(4, list.getCount());
        return activity;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /**
     * Fetches the user's tags again each round until the body holds the expected fragment, and
     * uses the last body as the failure message.
     */
    private static void waitForServer(String expected) throws Exception {
        String tags = "";
        for (int i = 0; i < 400 && !tags.contains(expected); i++) {
            Thread.sleep(25);
            idle();
            URL url = new URL(StubApiServer.start().getBaseUrl() + "api/users/877/501/tags");
            try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
                tags = in.useDelimiter("\\A").next();
            }
        }
        idle();
        assertTrue(tags, tags.contains(expected));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
