/*
 * Runs the notifications inbox of app 900 against StubApiServer and reads its read and deleted id
 * sets straight from SharedPreferences. Before each test, setUp clears the ConfigurationManager
 * singleton and sets the current app, so each test builds its configuration fresh. open creates
 * the activity and gives its fragment a badge TextView before start, and the tests read the unread
 * count from that badge. The tests step through tapping, swiping, read-all and delete-all, check
 * that stored sets filter a new fetch, and use reflection on private state to test time formatting
 * and a fetch that timed out.
 */
package com.renbera.modules.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.notifications.model.Notification;
import com.renbera.stubs.server.StubApiServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The inbox of app 900 against the stub server, with its read and deleted id sets. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /**
     * The application under test, whose current app and SharedPreferences the tests set and read.
     */
    private ApplicationHandler app;
    /**
     * Takes the place of the inbox tab's badge; open makes a new one each time.
     */
    private TextView badge;
    /**
     * Kept so a test can drive the lifecycle, as the timed-out fetch case does when it destroys
     * the activity.
     */
    private ActivityController<NotificationsActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubApiServer.start();
        // The singleton field is cleared by reflection so that getInstance builds a new manager
        // for this test's application.
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the singleton keeps the previous test's application
        app = (ApplicationHandler) RuntimeEnvironment.getApplication();
        // App id and key 900 pick which notifications the stub server returns.
        AppObject current = new AppObject();
        current.setAppId("900");
        current.setApiKey("key900");
        app.setCurrentApp(current);
    }

    @Test
    public void listsReadsViewsSwipesAndDeletes() throws Exception {
        // Tapping a notification opens a module from the configuration, so it is fetched first.
        // The callbacks ignore the result, and the test waits for the module instead.
        final ConfigurationManager config = ConfigurationManager.getInstance(app);
        config.fetchConfiguration(new ConfigurationFetchCompletion() {
            public void configurationFetchSuccessful() { }
            public void configurationFetchFailed() { }
            public void configurationFetchPresentDialog(int dialog) { }
        });
        // Module m8 being known means the configuration fetch has finished.
        waitFor(() -> config.getSingleModule("m8") != null);

        NotificationsActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notifications_table);
        // Three rows show once the fetch has finished, and with nothing read the badge reads 3.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("3", badge.getText().toString());
        assertEquals("Summer programs are open for sign-up.", text(list.getChildAt(0), R.id.notification_item_text));
        assertEquals("11/04/26, 10:00 AM", text(list.getChildAt(0), R.id.notification_item_time));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_arrow).getVisibility());

        // Tapping the first row shows its message in an alert, stores p12 in the read set and
        // lowers the badge from 3 to 2.
        list.getChildAt(0).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Summer programs are open for sign-up.", shadowOf(dialog).getMessage().toString());
        assertEquals("2", badge.getText().toString());
        assertEquals(set("p12"), stored(ApplicationHandler.NOTIFICATION_SHARED_PREF, ApplicationHandler.NOTIFICATION_READ_MESSAGES));
        // The positive button opens the notification's module: a module page whose config URL is
        // built from the stub server's base and app 900.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent module = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.renbera.modules.modulepage.ModulePageActivity", module.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8977/content/900/programs", module.getStringExtra("com.renbera.modules.modulepage.configurl"));

        // ItemTouchHelper keeps its callback in a private field. The helper is the list's first
        // item decoration, and calling onSwiped on its callback directly acts as a left swipe on
        // position 1.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        // The swipe removes p11 and stores it in the deleted set; p11 was unread, so the badge
        // drops from 2 to 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(set("p11"), stored(ApplicationHandler.NOTIFICATION_DELETED_PREF, ApplicationHandler.NOTIFICATION_DELETED_MESSAGES));
        assertEquals("1", badge.getText().toString());

        activity.findViewById(R.id.notifications_read_all).performClick();
        idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // Read all puts all three ids in the read set, including p11, which was already deleted,
        // and hides the badge.
        assertEquals(set("p12", "p11", "p10"), stored(ApplicationHandler.NOTIFICATION_SHARED_PREF, ApplicationHandler.NOTIFICATION_READ_MESSAGES));

        // Delete all asks first. Confirming stores all three ids as deleted and swaps the list for
        // the empty-inbox view.
        activity.findViewById(R.id.notifications_delete_all).performClick();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you wish to delete all messages?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_inbox_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notifications_view).getVisibility());
        assertEquals(set("p12", "p11", "p10"), stored(ApplicationHandler.NOTIFICATION_DELETED_PREF, ApplicationHandler.NOTIFICATION_DELETED_MESSAGES));
    }

    @Test
    public void storedSetsFilterAFreshFetch() throws Exception {
        // p10 is stored as deleted and p11 as read before the inbox opens, so the fetch shows two
        // rows and the badge counts only the unread one.
        app.getSharedPreferences(ApplicationHandler.NOTIFICATION_DELETED_PREF, Context.MODE_PRIVATE).edit()
                .putStringSet(ApplicationHandler.NOTIFICATION_DELETED_MESSAGES, set("p10")).commit();
        app.getSharedPreferences(ApplicationHandler.NOTIFICATION_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putStringSet(ApplicationHandler.NOTIFICATION_READ_MESSAGES, set("p11")).commit();
        NotificationsActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notifications_table);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_item_unread).getVisibility());
        assertEquals("A new talk has been posted.", text(list.getChildAt(1), R.id.notification_item_text));
        // The second row is p11, read beforehand, so its unread marker is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.notification_item_unread).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noonTimesAndTimedOutFetches() throws Exception {
        NotificationsActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notifications_table);
        waitFor(() -> list.getChildCount() == 3);
        Notification noon = new Notification();
        // A 12:30:00 time must show as 12:30 PM, the hour-twelve case of 12-hour formatting.
        noon.buildFromJson(new JSONObject("{\"id\":\"p9\",\"message\":\"Lunch\",\"scheduled_date\":\"2026-11-04 12:30:00\"}"));
        // The adapter's private list is changed in place at position 0 and that item redrawn, so
        // the row binds the new notification without another fetch.
        Field items = list.getAdapter().getClass().getDeclaredField("notifications");
        items.setAccessible(true);
        ((List<Notification>) items.get(list.getAdapter())).set(0, noon);
        list.getAdapter().notifyItemChanged(0);
        idle();
        assertEquals("11/04/26, 12:30 PM", text(list.getChildAt(0), R.id.notification_item_time));

        // a pull whose fetch times out: the spinner stops and the alert shows
        NotificationsFragment inbox = (NotificationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notifications_fragment);
        // The fragment's root view is the SwipeRefreshLayout. Refreshing is switched on by hand,
        // as a pull would do.
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) inbox.getView();
        refresher.setRefreshing(true);
        // NotificationRetriever is a private inner class built from the fragment, a String and a
        // Context; onPostExecute is called directly rather than running the task.
        Class<?> type = Class.forName(NotificationsFragment.class.getName() + "$NotificationRetriever");
        Constructor<?> make = type.getDeclaredConstructor(NotificationsFragment.class, String.class, Context.class);
        make.setAccessible(true);
        Method done = type.getDeclaredMethod("onPostExecute", String.class);
        done.setAccessible(true);
        // With timedOut set, a null result must stop the spinner and show the connection alert.
        inbox.timedOut = true;
        done.invoke(make.newInstance(inbox, null, activity), (String) null);
        assertFalse(refresher.isRefreshing());
        assertEquals("We're having trouble connecting. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the user has left the inbox when its fetch times out
        Object fetch = make.newInstance(inbox, null, activity);
        // The activity is destroyed before the result arrives. The test passes as long as
        // onPostExecute returns without throwing.
        controller.pause().stop().destroy();
        done.invoke(fetch, (String) null);
    }

    /** Opens the inbox, its fragment given a badge as the listing home gives its inbox tab's. */
    private NotificationsActivity open() {
        // Only create runs here, so the badge is given to the fragment before start and resume let
        // it load and count.
        controller = Robolectric.buildActivity(NotificationsActivity.class).create();
        badge = new TextView(controller.get());
        ((NotificationsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.notifications_fragment)).notificationsBadge = badge;
        return controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Gives null when the key was never written, which keeps an unwritten set apart from an empty
     * one.
     */
    private Set<String> stored(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getStringSet(key, null);
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, draining the looper and sleeping 25 ms between checks (about 5
     * seconds). It then drains once more and asserts the condition, so a wait that runs out fails.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.call());
    }
}
