/*
 * Robolectric tests of HomeActivity with app 900's configuration from the stub server, using the
 * moduleIntent, open and waitFor helpers of ModuleTestSupport. The first test checks several
 * things: a forwarded push with a module id shows a dialog whose positive button opens that
 * module; the home list has seventeen modules and opens a content-only one; the profile is fetched
 * on resume; and the horizontal home uses a ListView. The second test checks that a push with no
 * module id gets no visible view button.
 */
package com.renbera.general;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renbera.cwc_877.R;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.modulepage.ModulePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The full app's home lists its modules, opens them, and shows a forwarded push. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsModulesOpensThemAndShowsPush() throws Exception {
        // Called only to load app 900's configuration; the intent it returns is not used.
        moduleIntent("m1"); // app 900's configuration fetched from the stub server
        // A push id and text, plus moduleID naming the module that the dialog's button opens.
        Intent intent = new Intent().putExtra("com.renbera.push_message_id", "p12")
                .putExtra("com.renbera.push_message_text", "Summer programs are open for sign-up.").putExtra("moduleID", "m8");
        HomeActivity home = open(HomeActivity.class, intent);

        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Summer programs are open for sign-up.", shadowOf(push).getMessage().toString());
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ModulePageActivity.class.getName(), started.getComponent().getClassName());
        // "Programs" is the title that module m8 has in the stub configuration.
        assertEquals("Programs", started.getStringExtra(A3BannerNotificationActivity.MODULE_TITLE));

        AbsListView tiles = (AbsListView) home.findViewById(R.id.home_module_list);
        // One tile for each module in app 900's stub configuration.
        assertEquals(17, tiles.getAdapter().getCount());
        // A fresh view for row 3 is passed as the clicked view; position and id are both 3.
        tiles.performItemClick(tiles.getAdapter().getView(3, null, tiles), 3, 3); // "Welcome", content-only
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(ContentOnlyActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra(ContentOnlyActivity.CONFIG_CONTENT_URL).endsWith("content/900/welcome"));

        // the profile module needs the device's profile, fetched on resume
        waitFor(() -> ((ApplicationHandler) home.getApplication()).getProfile() != null);
        assertNotNull(((ApplicationHandler) home.getApplication()).getProfile());

        // setup drives the activity through create, start and resume.
        HomeHorizontalActivity rows = Robolectric.buildActivity(HomeHorizontalActivity.class).setup().get();
        assertTrue(rows.findViewById(R.id.home_module_list) instanceof ListView);
    }

    @Test
    public void pushWithoutKnownModuleHasNoView() throws Exception {
        moduleIntent("m1");
        Intent intent = new Intent().putExtra("com.renbera.push_message_id", "p10")
                .putExtra("com.renbera.push_message_text", "Community picnic on Saturday at noon.");
        open(HomeActivity.class, intent);
        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Community picnic on Saturday at noon.", shadowOf(push).getMessage().toString());
        // Without a moduleID the dialog's positive button is not shown.
        assertFalse(push.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
    }
}
