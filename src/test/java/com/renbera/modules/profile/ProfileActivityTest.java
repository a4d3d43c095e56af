/*
 * Drives the profile form against StubApiServer on a tall screen, so more rows are laid-out
 * children for field to search. open sets app 877, gives the application a profile holding only a
 * device id, and builds the activity. Helpers type into rows found by label and read the user back
 * from the server by device id. One test covers validation, create, update, row reuse, the
 * unsaved-changes prompt and delete; the other returns a picked picture and checks that confirming
 * the back prompt saves before the screen finishes.
 */
package com.renbera.modules.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.stubs.server.StubApiServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile form against the stub server: validation, create, update, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProfileActivityTest {
    /**
     * Device id under which the first test's user is created and looked up on the stub server.
     */
    private static final String DEVICE = "profile-device";

    @Test
    public void createUpdateDelete() throws Exception {
        ApplicationHandler handler = (ApplicationHandler) RuntimeEnvironment.getApplication();
        ProfileActivity activity = open(DEVICE).get();
        ListView form = activity.findViewById(R.id.profile_table);
        Button save = activity.findViewById(R.id.profile_save_button);
        // With no end-user id on the profile, the button offers creation. It switches to Update
        // after a create succeeds.
        assertEquals("Create Profile", save.getText().toString());

        // empty form: the validation message, nothing sent
        save.performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter your first name, last name and email address.",
                shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertTrue(save.isEnabled());
        // Validation fails before any request, so the server has no user for this device.
        assertNull(serverUser());

        type(form, "First Name", "Ann");
        type(form, "Last Name", "Lee");
        type(form, "Email", "ann.lee@example.com");
        save.performClick();
        // The create answers asynchronously, so the test waits for the button text to change.
        waitFor(() -> save.getText().toString().equals("Update Profile"));
        JSONObject created = serverUser();
        assertEquals("Ann", created.getString("first_name"));
        // The server-assigned id is written back into the application's profile, and later saves
        // are updates from then on.
        assertEquals(created.getString("id"), handler.getProfile().getEndUserId());

        type(form, "Last Name", "Lee-Smith");
        save.performClick();
        waitFor(save::isEnabled);
        assertEquals("Lee-Smith", serverUser().getString("last_name"));

        // the phone row's view, reused for the email row, keeps no 14-character limit
        View phoneRow = (View) field(form, "Phone").getParent().getParent();
        EditText email = form.getAdapter().getView(5, phoneRow, form).findViewById(R.id.edit_table_input_field);
        assertEquals("ann.lee@example.com", email.getText().toString());
        form.getAdapter().getView(6, phoneRow, form);

        // an unsaved change, then back: the form asks to apply it
        type(form, "Last Name", "Lee");
        // Clearing focus is what commits the typed text, so the form has a change to warn about.
        field(form, "Last Name").clearFocus();
        // A down and up pair of back key events is what the activity handles as one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("You have unsaved changes"));
        alert.dismiss();
        assertFalse(activity.isFinishing());

        // The delete button sits in its own row; the loop keeps the last child that has one.
        Button delete = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            Button b = form.getChildAt(i).findViewById(R.id.edit_table_button);
            delete = b != null ? b : delete;
        }
        assertEquals("Delete Profile", delete.getText().toString());
        delete.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the user on the server, clears the form and the end-user id, and the
        // button returns to Create.
        waitFor(() -> save.getText().toString().equals("Create Profile"));
        assertNull(serverUser());
        assertEquals("", field(form, "First Name").getText().toString());
        assertNull(handler.getProfile().getEndUserId());
        assertEquals(DEVICE, handler.getProfile().getDeviceId()); // a new profile stays this device's
    }

    @Test
    public void pictureThenBackAsksAndYesLeavesOnceSaved() throws Exception {
        ActivityController<ProfileActivity> screen = open("back-device");
        ProfileActivity activity = screen.get();
        ListView form = activity.findViewById(R.id.profile_table);
        Button save = activity.findViewById(R.id.profile_save_button);
        type(form, "First Name", "Ann");
        type(form, "Last Name", "Lee");
        type(form, "Email", "ann.lee@example.com");
        save.performClick();
        waitFor(() -> save.getText().toString().equals("Update Profile"));

        // the gallery answers as Android does: after onStart, before onResume
        activity.findViewById(R.id.profile_picture).performClick();
        idle();
        // Item 0 of the picture dialog starts the pick intent, and the result below answers that
        // intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // A 12 by 9 JPEG written to a temp file is returned as the picked image.
        File picture = File.createTempFile("picked", ".jpg");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(12, 9, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The activity goes through pause, stop, restart and start, gets the result, and only then
        // resumes.
        screen.pause().stop().restart().start();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        screen.resume();
        idle();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(alert).getMessage()).startsWith("You have unsaved changes"));
        // Yes on the prompt saves the picture change; the screen finishes after that save answers,
        // and the server user then has a photo.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog submitting = ShadowDialog.getLatestDialog();
        waitFor(activity::isFinishing);
        assertFalse(submitting.isShowing()); // it leaves once the save has answered
        assertFalse(serverUser("back-device").isNull("profile_photo"));
    }

    /**
     * Starts the server, sets app 877 and a profile with only a device id, then fully sets up the
     * activity and drains the looper so the form has its rows.
     */
    private static ActivityController<ProfileActivity> open(String device) {
        StubApiServer.start();
        ApplicationHandler handler = (ApplicationHandler) RuntimeEnvironment.getApplication();
        AppObject app = new AppObject();
        app.setAppId("877");
        app.setApiKey("key877");
        handler.setCurrentApp(app);
        EndUser fresh = new EndUser(); // what the profile fetch leaves for a device without a user
        fresh.setDeviceId(device);
        handler.setProfile(fresh);
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        idle();
        return screen;
    }

    /**
     * Searches only the rows currently laid out, and fails with an AssertionError naming the label
     * when none matches.
     */
    private static EditText field(ListView form, String label) {
        for (int i = 0; i < form.getChildCount(); i++) {
            View row = form.getChildAt(i);
            TextView rowLabel = row.findViewById(R.id.edit_table_input_label);
            if (rowLabel != null && label.contentEquals(rowLabel.getText())) {
                return row.findViewById(R.id.edit_table_input_field);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Types as a user does: the field takes focus and the form keeps the text when focus leaves (the
     * next field, or Save's hideKeyboard; Robolectric's Activity.getCurrentFocus() is the shadow's).
     */
    private static void type(ListView form, String label, String text) {
        EditText field = field(form, label);
        field.requestFocus();
        field.setText(text);
        // Focus is set on the shadow so getCurrentFocus returns this field when save hides the
        // keyboard.
        shadowOf((Activity) form.getContext()).setCurrentFocus(field);
        idle();
    }

    private static JSONObject serverUser() throws Exception {
        return serverUser(DEVICE);
    }

    private static JSONObject serverUser(String device) throws Exception {
        URL url = new URL(StubApiServer.start().getBaseUrl() + "api/user/identifier/" + device
                + "?app_id=877&api_key=key877");
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // "\\A" makes Scanner read the whole body as one token. The result is null when the
            // response has no "user" object.
            return new JSONObject(in.useDelimiter("\\A").next()).optJSONObject("user");
        }
    }

    /**
     * Polls up to 400 times at 25 ms (about 10 seconds), draining the main looper each time, then
     * asserts.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
