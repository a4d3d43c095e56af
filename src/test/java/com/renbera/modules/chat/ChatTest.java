/*
 * Tests the chat module against a Firebase Realtime Database. signIn installs a current app, a
 * profile tied to one Firebase user, and a fresh badge on the ChatManager singleton. write pushes
 * messages straight into the channel's messages node, and openChat starts ChatActivity on the same
 * channel. The main looper is idled after each step so database callbacks reach the list and badge
 * before assertions. Each test uses its own app id, so its messages sit under a separate apps
 * path.
 */
package com.renbera.modules.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The Robolectric application, cast so tests can set the current app and profile directly.
     */
    private final ApplicationHandler app = (ApplicationHandler) RuntimeEnvironment.getApplication();
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();

    @Test
    public void sendReceiveAndDeleteThroughChatActivity() {
        ChatManager manager = signIn("chat1", "{\"id\":\"41\",\"phone_verified\":true}");
        manager.refreshChannels();
        ListView list = openChat().findViewById(R.id.chat_table);

        send(list, "Hello there");
        send(list, "Second line");
        // Two sends from the signed-in user give two rows. The first carries the date header,
        // sender name and message, and the second is a plain row.
        assertEquals(2, list.getCount());
        assertEquals("Today", text(list, 0, R.id.chat_date_header_text));
        assertEquals("Mia Reed", text(list, 0, R.id.chat_header_sender_name));
        assertEquals("Hello there", text(list, 0, R.id.chat_header_message_text));
        assertEquals("Second line", text(list, 1, R.id.plain_chat_message));

        // ServerValue.TIMESTAMP lets the database stamp the time, so this message also falls on
        // today.
        write("chat1", "fb_77", "Hi Mia", ServerValue.TIMESTAMP);
        idle();
        assertEquals("Olga Other", text(list, 2, R.id.chat_sender_name));
        assertEquals("Hi Mia", text(list, 2, R.id.chat_message_text));
        // shown on screen, so marked as seen by this user
        assertEquals(View.INVISIBLE, manager.chatBadge.getVisibility());

        // A long press on the first row brings up a dialog whose positive button confirms deleting
        // that message.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After deletion the next message takes over the header row, and the deleted message
        // appears under the channel's archived node.
        assertEquals(2, list.getCount());
        assertEquals("Second line", text(list, 0, R.id.chat_header_message_text));
        Map<?, ?> archived = (Map<?, ?>) read("apps/chat1/channels/lobby/archived");
        assertEquals("Hello there", ((Map<?, ?>) archived.values().iterator().next()).get("message"));
    }

    @Test
    public void badgeCountsCurrentChannelMessagesNotSeenByThisUser() {
        ChatManager manager = signIn("chat2", "{\"id\":\"41\",\"phone_verified\":true}");
        // write puts only the sender in seen_by. The two messages from the other user are
        // therefore unseen by the signed-in user, while that user's own message is not.
        write("chat2", "fb_77", "One", ServerValue.TIMESTAMP);
        write("chat2", "fb_77", "Two", ServerValue.TIMESTAMP);
        write("chat2", "fb_41", "Mine", ServerValue.TIMESTAMP);
        manager.refreshChannels();
        idle();
        assertEquals("2", manager.chatBadge.getText().toString());
        assertEquals(View.VISIBLE, manager.chatBadge.getVisibility());
        manager.clearChat();
        assertEquals(View.INVISIBLE, manager.chatBadge.getVisibility());
    }

    @Test
    public void rowKindFollowsDayThenSender() {
        signIn("chat3", "{\"id\":\"41\",\"phone_verified\":true}").refreshChannels();
        // Noon on two consecutive days (GregorianCalendar months count from zero), so the messages
        // split across two date groups.
        long dayOne = new GregorianCalendar(2024, 2, 1, 12, 0).getTimeInMillis();
        long dayTwo = new GregorianCalendar(2024, 2, 2, 12, 0).getTimeInMillis();
        write("chat3", "fb_41", "a", dayOne);
        write("chat3", "fb_41", "b", dayOne + 1000);
        write("chat3", "fb_41", "c", dayTwo);
        write("chat3", "fb_77", "d", dayTwo + 1000);
        write("chat3", "fb_77", "e", dayTwo + 2000);
        // Traced for a to e: a opens day one (date header) and b is the same day and sender
        // (plain). c opens day two (date header), d is a new sender that day (picture header), and
        // e repeats d's sender (plain).
        ListView list = openChat().findViewById(R.id.chat_table);
        ListAdapter rows = list.getAdapter();
        int[] kinds = new int[rows.getCount()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = rows.getItemViewType(i);
        }
        // 0 date header, 1 picture header, 2 plain row
        assertEquals("[0, 2, 0, 1, 2]", Arrays.toString(kinds));
        assertEquals("March 2, 2024", text(list, 2, R.id.chat_date_header_text));
    }

    @Test
    public void olderChatScreenLeavingKeepsTheNewerOneUpdated() {
        signIn("chat5", "{\"id\":\"41\",\"phone_verified\":true}").refreshChannels();
        Intent intent = new Intent(app, ChatActivity.class).putExtra("com.renbera.modules.chat.ChatActivity.channelId", "lobby");
        // The older screen is set up, then paused and stopped, before the newer one opens on the
        // same channel.
        ActivityController<ChatActivity> older = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        older.pause().stop();
        ListView list = openChat().findViewById(R.id.chat_table);
        // Destroying the older screen after the newer one exists must not stop updates reaching
        // the newer list, which should still show the incoming message.
        older.destroy();
        write("chat5", "fb_77", "Hi Mia", ServerValue.TIMESTAMP);
        idle();
        assertEquals(1, list.getCount());
    }

    @Test
    public void chatUnavailableNamesTheMissingStep() {
        // With no profile, then an unverified phone, then a verified one, the fragment shows a
        // different header and text for each state.
        app.setProfile(null);
        assertShows(R.string.chat_no_profile_header, R.string.chat_no_profile_text, unavailable());
        signIn("chat4", "{\"id\":\"41\",\"phone_verified\":false}");
        assertShows(R.string.chat_not_verified_header, R.string.chat_not_verified_text, unavailable());
        signIn("chat4", "{\"id\":\"41\",\"phone_verified\":true}");
        assertShows(R.string.chat_unavailable_header, R.string.chat_unavailable_text, unavailable());
    }

    /** The app and a profile as ListingHomeActivity leaves them after Firebase sign-in. */
    private ChatManager signIn(String appId, String user) {
        AppObject currentApp = new AppObject();
        currentApp.setAppId(appId);
        app.setCurrentApp(currentApp);
        EndUser profile = new EndUser();
        // The user JSON is wrapped under a user key, the shape populateFromJson is given here.
        profile.populateFromJson("{\"user\":" + user + "}");
        // This is the sender id written for the signed-in user's own messages, which decides
        // header rows and seen state.
        profile.setFireBaseUser("fb_41");
        app.setProfile(profile);
        database.getReference("users/fb_41").setValue(user("Mia", "Reed"));
        database.getReference("users/fb_77").setValue(user("Olga", "Other"));
        // ChatManager is a singleton, so the channel and badge are set again on every sign-in. The
        // badge is a detached TextView that tests read directly.
        ChatManager manager = ChatManager.getInstance(app);
        manager.currentChannel = "lobby";
        manager.chatBadge = new TextView(app);
        return manager;
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("com.renbera.modules.chat.ChatActivity.channelId", "lobby");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void send(ListView list, String message) {
        // The input and send button sit outside the ListView, so they are found from its root
        // view.
        View screen = list.getRootView();
        ((EditText) screen.findViewById(R.id.chat_text_input)).setText(message);
        screen.findViewById(R.id.chat_send_button).performClick();
        idle();
    }

    private void write(String appId, String uid, String message, Object created) {
        Map<String, Object> data = new HashMap<>();
        data.put("created", created);
        data.put("firebase_user_id", uid);
        data.put("message", message);
        data.put("seen_by", Collections.singletonList(uid));
        database.getReference("apps/" + appId + "/channels/lobby/messages").push().setValue(data);
    }

    private Object read(String path) {
        // A one-element array lets the anonymous listener hand the value back. It stays null if
        // onDataChange has not run by the time the looper is idled.
        final Object[] value = new Object[1];
        database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    private String unavailable() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be read on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChatUnavailableFragment()).commitNow();
        return text(host.findViewById(R.id.chat_unavailable_header)) + "|" + text(host.findViewById(R.id.chat_unavailable_text));
    }

    private void assertShows(int header, int body, String shown) {
        assertEquals(app.getString(header) + "|" + app.getString(body), shown);
    }

    private static Map<String, Object> user(String first, String last) {
        Map<String, Object> user = new HashMap<>();
        user.put("first_name", first);
        user.put("last_name", last);
        return user;
    }

    private static String text(ListView list, int position, int id) {
        // ListView children cover only visible rows, so the adapter position is shifted by the
        // first visible position to find the child.
        return text(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
