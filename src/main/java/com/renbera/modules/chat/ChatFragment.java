/*
 * Shows one chat channel's messages in a list and lets the user send messages, and delete their
 * own, through Firebase Realtime Database. On creation it registers itself as ChatManager's
 * chatScreen and resolves its channel from a channel id found in the fragment arguments or in the
 * host activity's intent. The public refreshChat method reloads the adapter's message list from
 * ChatManager and decides whether to scroll down or show the unread button. Sending pushes a new
 * message node under the app's channel path, rendering a row marks that message as seen by the
 * current user, and deleting copies the message to an archived node and removes the original. The
 * registration is renewed on resume and cleared on pause and destroy, but only while it still
 * points at this instance.
 */
package com.renbera.modules.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.model.ChatMessage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChatFragment extends Fragment {

    /**
     * Row kinds returned by getItemViewType. ListView requires these to stay within 0 to
     * getViewTypeCount() - 1, so adding a kind means raising the count of 3 as well.
     */
    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_PICTURE_HEADER = 1;
    private static final int VIEW_TYPE_PLAIN_CHAT = 2;
    /**
     * Resolved once in onCreateView; its id is part of every Firebase path this screen reads or
     * writes.
     */
    private ChatChannel channel;
    private ChatAdapter chatAdapter;
    private ListView chatList;
    /**
     * The signed-in user; its Firebase user id is used as the sender id, as the seen_by entry, and
     * to decide which rows can be deleted.
     */
    private EndUser profile;
    private SwipeRefreshLayout refresher;
    /**
     * Floating button shown when new messages arrive while the user is scrolled up; scrollToBottom
     * hides it again.
     */
    private ImageView unreadButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_activity_fragment, container, false);

        // Arguments take priority and the host activity's intent is the fallback; whichever is
        // used must be non-null and hold the channel id key.
        Bundle extras;
        if (getArguments() == null) {
            extras = getActivity().getIntent().getExtras();
        } else {
            extras = getArguments();
        }

        // Registered here as well as in onResume, so ChatManager holds this screen as soon as the
        // view exists.
        ChatManager.getInstance(getContext()).chatScreen = this;
        channel = ChatManager.getInstance(getContext()).getChannel(extras.getString("com.renbera.modules.chat.ChatActivity.channelId"));

        // The ArrayList handed to the adapter stays empty; the adapter overrides getCount and
        // reads its rows from its own messages list.
        chatAdapter = new ChatAdapter(getContext(), R.id.chat_table, new ArrayList<Object>(), getActivity());
        chatList = (ListView) v.findViewById(R.id.chat_table);
        chatList.setAdapter(chatAdapter);
        // Removes row separators, so rows sit directly against each other.
        chatList.setDivider(null);
        chatList.setDividerHeight(0);
        // Touching the list hides the keyboard; returning false leaves the touch unconsumed, so
        // the list still scrolls and receives clicks.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });

        // Final copy so the anonymous listeners below can use the context.
        final Context context = getContext();

        refresher = (SwipeRefreshLayout) v.findViewById(R.id.chat_refresh);
        // Pull-to-refresh asks ChatManager for more messages; the spinner keeps running until
        // refreshChat turns it off.
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresher.setRefreshing(true);
                ChatManager.getInstance(context).getMoreMessages(channel.getChannelId());
            }
        });

        ApplicationHandler appHandler = (ApplicationHandler) context.getApplicationContext();
        profile = appHandler.getProfile();

        final EditText chatInput = (EditText) v.findViewById(R.id.chat_text_input);
        // While the input has focus, ALWAYS_SCROLL keeps the list pinned to its last row as the
        // keyboard opens and messages arrive; hideKeyboard puts it back to NORMAL.
        chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
        });

        final AppObject currentApp = ((ApplicationHandler) context.getApplicationContext()).getCurrentApp();
        Button sendButton = (Button) v.findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and nothing is written.
                if (chatInput.getText().length() > 0) {

                    // Without a Firebase user id the message could not be attributed, so an error
                    // dialog is shown instead of writing; null and the empty string both count as
                    // missing.
                    if (profile.getFireBaseUser() == null || profile.getFireBaseUser().equalsIgnoreCase("")) {
                        // Showing a dialog on a finishing activity can fail, so the error is
                        // dropped in that case.
                        if (!getActivity().isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("An error occurred while adding your message. Please re-launch the app and try again.");
                            builder.setCancelable(true);
                            builder.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // push() generates a unique key on the device, so the new message's id is
                        // known before anything is written.
                        String path = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages";
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
                        String key = ref.push().getKey();

                        // The sender starts in seen_by, so getView never needs to write a read
                        // mark for the user's own message.
                        ArrayList<String> seenBy = new ArrayList<>();
                        seenBy.add(profile.getFireBaseUser());

                        Map<String, Object> chatData = new HashMap<>();
                        // ServerValue.TIMESTAMP is replaced with the server's clock when written,
                        // so created and modified do not depend on the device clock.
                        chatData.put("created", ServerValue.TIMESTAMP);
                        chatData.put("firebase_user_id", profile.getFireBaseUser());
                        chatData.put("message", chatInput.getText().toString());
                        chatData.put("modified", ServerValue.TIMESTAMP);
                        chatData.put("seen_by", seenBy);

                        // No completion listener is attached here; the list only changes when
                        // refreshChat is next called.
                        ref.child(key).setValue(chatData);

                        markChannelAsModified();
                        // Clearing the input and scrolling down also hides the unread button,
                        // because the user is now at the newest message.
                        chatInput.setText("");

                        scrollToBottom();
                    }
                }
            }
        });

        unreadButton = (ImageView) v.findViewById(R.id.unread_message_button);
        // bringToFront draws the button above the list; it stays hidden until refreshChat finds
        // the user scrolled away from the bottom.
        unreadButton.bringToFront();
        unreadButton.setVisibility(View.GONE);
        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // onPause cleared the registration, so it is restored each time the screen becomes visible
        // again.
        super.onResume();
        ChatManager.getInstance(getContext()).chatScreen = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and on destroy, so ChatManager never calls back into a screen that is
        // hidden or gone. Only this screen's own registration is cleared; a newer chat screen may
        // have registered already.
        if (ChatManager.getInstance(getContext()).chatScreen == this) {
            ChatManager.getInstance(getContext()).chatScreen = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ChatManager.getInstance(getContext()).chatScreen == this) {
            ChatManager.getInstance(getContext()).chatScreen = null;
        }
    }

    /**
     * Stamps the channel's modified field with server time after every send, read mark and delete
     * made from this screen. Unlike the message paths, this path has no apps/<appId> prefix.
     */
    private void markChannelAsModified() {
        String channelPath = "channels/" + channel.getChannelId();
        FirebaseDatabase.getInstance().getReference(channelPath).child("modified").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Adds the current user to the message's local seen_by list and then writes the whole list,
     * replacing the stored array. For example, seen_by [a] for user b becomes [a, b] both locally
     * and on the server. Because the local list changes too, the contains check in getView passes
     * on the next render without waiting for fresh data.
     */
    private void markMessageAsRead(ChatMessage message) {
        AppObject currentApp = ((ApplicationHandler)getContext().getApplicationContext()).getCurrentApp();

        String messagePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages/" + message.getMessageId();
        DatabaseReference messageRef = FirebaseDatabase.getInstance().getReference(messagePath);
        message.getSeenBy().add(profile.getFireBaseUser());
        messageRef.child("seen_by").setValue(message.getSeenBy());

        markChannelAsModified();
    }

    /**
     * Called after the channel's messages change. isDelete true reloads the list without scrolling
     * or showing the unread button, so removing a row never looks like a new message arriving.
     */
    public void refreshChat(boolean isDelete) {
        refresher.setRefreshing(false);
        // Both values are read before the list is swapped, because getCount reflects the new list
        // afterwards. For example, with 10 rows the last index is 9. If the last visible position
        // is 9, the user was at the bottom, and after a reload to 11 rows the list scrolls to
        // index 10. If it is 5, the unread button appears instead.
        int currentPosition = chatList.getLastVisiblePosition();
        int currentLastItem = chatAdapter.getCount() - 1;
        // The adapter takes ChatManager's list for the channel directly and keeps no copy of its
        // own.
        chatAdapter.messages = ChatManager.getInstance(getContext()).getMessages(channel.getChannelId());
        chatAdapter.notifyDataSetChanged();

        if (!isDelete) {
            if (currentLastItem == currentPosition) {
                scrollToBottom();
            } else {
                unreadButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void scrollToBottom() {
        // The target is the last index of whatever list the adapter holds at call time.
        int lastItem = chatAdapter.getCount() - 1;
        chatList.smoothScrollToPosition(lastItem);
        unreadButton.setVisibility(View.GONE);
    }

    /**
     * Resetting the transcript mode stops incoming messages from forcing a scroll while the user
     * reads older rows.
     */
    private void hideKeyboard() {
        chatList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // Only acts when some view has focus. Clearing that focus lets the input's focus listener
        // fire again, and turn scrolling back on, the next time it is tapped.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    /**
     * Removes the message node and writes a copy under archived with the same id. The copy keeps
     * the original created value, text, sender and seen_by, and gets a new server-time modified
     * value. The two writes are separate calls.
     */
    private void deleteChat(ChatMessage chat) {

        AppObject currentApp = ((ApplicationHandler)getContext().getApplicationContext()).getCurrentApp();
        String messagePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/messages/" + chat.getMessageId();

        DatabaseReference deleteReference = FirebaseDatabase.getInstance().getReference(messagePath);
        deleteReference.removeValue();

        String archivePath = "apps/" + currentApp.getAppId() + "/channels/" + channel.getChannelId() + "/archived/" + chat.getMessageId();
        DatabaseReference archivedReference = FirebaseDatabase.getInstance().getReference(archivePath);
        HashMap<String, Object> chatData = new HashMap<>();
        chatData.put("created", chat.getCreated());
        chatData.put("modified", ServerValue.TIMESTAMP);
        chatData.put("message", chat.getMessageText());
        chatData.put("firebase_user_id", chat.getFireBaseUser());
        chatData.put("seen_by", chat.getSeenBy());
        archivedReference.setValue(chatData);

        markChannelAsModified();
    }

    /**
     * Inner, non-static adapter, so it can use the fragment's channel, profile and helper methods.
     * Its rows come from the messages field rather than from ArrayAdapter's own storage.
     */
    public class ChatAdapter extends ArrayAdapter<Object> {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Public so refreshChat can swap it; it must be non-null because getCount calls size() on
         * it.
         */
        public ArrayList<ChatMessage> messages;

        public ChatAdapter(Context c, int resource, ArrayList<Object> rows, Activity activity) {
            super(c, resource, rows);
            this.context = c;
            // The inflater comes from the fragment's activity, so the adapter must be built while
            // the fragment is attached.
            this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messages = ChatManager.getInstance(c).getMessages(channel.getChannelId());
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Row 0 is always a date header. After that, a change of date gives a date header, and a
         * change of sender on the same date gives a picture header; otherwise the row is plain.
         * Both comparisons ignore case. For example, A(day 1, u1), B(day 1, u1), C(day 1, u2),
         * D(day 2, u2) yield 0, 2, 1, 0.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = VIEW_TYPE_DATE_HEADER;

            if (position > 0) {
                ChatMessage previousMessage = messages.get(position - 1);
                ChatMessage currentMessage = messages.get(position);

                if (!previousMessage.getChatDate().equalsIgnoreCase(currentMessage.getChatDate())) {
                    viewType = VIEW_TYPE_DATE_HEADER;
                } else if (!previousMessage.getFireBaseUser().equalsIgnoreCase(currentMessage.getFireBaseUser())) {
                    viewType = VIEW_TYPE_PICTURE_HEADER;
                } else {
                    viewType = VIEW_TYPE_PLAIN_CHAT;
                }
            }

            return viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView only passes a convertView of the same view type, so each branch can cast
            // the tag to its own holder class.
            int rowType = getItemViewType(position);
            View row = convertView;
            ChatMessage chat = messages.get(position);

            // mark as read
            if (!chat.getSeenBy().contains(profile.getFireBaseUser())) {
                // Rendering is what marks a message read, so any row drawn on screen counts as
                // seen. After the first write the local list contains the user, and later renders
                // skip the write.
                markMessageAsRead(chat);
            }

            switch (rowType) {
                case VIEW_TYPE_DATE_HEADER:
                    final ChatDateHeaderViewHolder headerHolder;

                    // New rows are inflated and their child views cached in the tag; recycled rows
                    // reuse that holder.
                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_date_header_row, parent, false);

                        headerHolder = new ChatDateHeaderViewHolder();
                        headerHolder.chatAvatar = (ImageView) row.findViewById(R.id.chat_avatar);
                        headerHolder.chatDate = (TextView) row.findViewById(R.id.chat_date_header_text);
                        headerHolder.chatSenderName = (TextView) row.findViewById(R.id.chat_header_sender_name);
                        headerHolder.chatMessage = (TextView) row.findViewById(R.id.chat_header_message_text);
                        headerHolder.chatTime = (TextView) row.findViewById(R.id.chat_header_sender_time);

                        row.setTag(headerHolder);
                    } else {
                        headerHolder = (ChatDateHeaderViewHolder) row.getTag();
                    }

                    // A null or empty avatar URL shows the placeholder. Otherwise the image is
                    // loaded with memory and disc caching and with no image shown while it loads.
                    if (chat.getSenderAvatar() != null && !chat.getSenderAvatar().equalsIgnoreCase("")) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build();
                        imageLoader.displayImage(chat.getSenderAvatar(), headerHolder.chatAvatar, options);
                    } else {
                        headerHolder.chatAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_profile_placeholder));
                    }

                    // The listener is set on every bind, so a recycled row opens the profile of
                    // the message it now shows and not the one it showed before.
                    headerHolder.chatAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent chatProfileIntent = new Intent(context, ChatProfileActivity.class);
                            chatProfileIntent.putExtra(ChatProfileActivity.CHAT_PROFILE_CHANNEL, channel.getChannelId());
                            chatProfileIntent.putExtra(ChatProfileActivity.CHAT_PROFILE_MESSAGE, chat.getMessageId());
                            startActivity(chatProfileIntent);
                        }
                    });

                    String senderName = chat.getSenderFirstName() + " " + chat.getSenderLastName();
                    headerHolder.chatSenderName.setText(senderName);
                    headerHolder.chatTime.setText(chat.getChatTime());
                    headerHolder.chatMessage.setText(chat.getMessageText());

                    // Today is formatted as "MMMM d, yyyy" in the US locale and compared as text.
                    // The today label only appears when getChatDate produces that same format.
                    Date currentDate = new Date();
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                    String currentDateAsString = dateFormatter.format(currentDate);

                    if (chat.getChatDate().equalsIgnoreCase(currentDateAsString)) {
                        headerHolder.chatDate.setText(R.string.chat_date_today);
                    } else {
                        headerHolder.chatDate.setText(chat.getChatDate());
                    }
                    break;

                // Same as the date header row but without the date line; it starts a new sender's
                // run of messages within one day.
                case VIEW_TYPE_PICTURE_HEADER:
                    final ChatPictureHeaderViewHolder pictureHolder;

                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_picture_header_row, parent, false);

                        pictureHolder = new ChatPictureHeaderViewHolder();
                        pictureHolder.chatAvatar = (ImageView) row.findViewById(R.id.chat_header_avatar);
                        pictureHolder.chatSenderName = (TextView) row.findViewById(R.id.chat_sender_name);
                        pictureHolder.chatMessage = (TextView) row.findViewById(R.id.chat_message_text);
                        pictureHolder.chatTime = (TextView) row.findViewById(R.id.chat_sender_time);

                        row.setTag(pictureHolder);
                    } else {
                        pictureHolder = (ChatPictureHeaderViewHolder) row.getTag();
                    }

                    if (chat.getSenderAvatar() != null && !chat.getSenderAvatar().equalsIgnoreCase("")) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build();
                        imageLoader.displayImage(chat.getSenderAvatar(), pictureHolder.chatAvatar, options);
                    } else {
                        pictureHolder.chatAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.chat_profile_placeholder));
                    }

                    pictureHolder.chatAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent chatProfileIntent = new Intent(context, ChatProfileActivity.class);
                            chatProfileIntent.putExtra(ChatProfileActivity.CHAT_PROFILE_CHANNEL, channel.getChannelId());
                            chatProfileIntent.putExtra(ChatProfileActivity.CHAT_PROFILE_MESSAGE, chat.getMessageId());
                            startActivity(chatProfileIntent);
                        }
                    });

                    String senderPictureName = chat.getSenderFirstName() + " " + chat.getSenderLastName();
                    pictureHolder.chatSenderName.setText(senderPictureName);
                    pictureHolder.chatTime.setText(chat.getChatTime());
                    pictureHolder.chatMessage.setText(chat.getMessageText());
                    break;

                // A continuation row shows only text and time, because the previous row already
                // shows this sender on this date.
                case VIEW_TYPE_PLAIN_CHAT:
                    ChatViewHolder holder;

                    if (row == null) {
                        row = inflater.inflate(R.layout.chat_message_row, parent, false);

                        holder = new ChatViewHolder();
                        holder.chatMessage = (TextView) row.findViewById(R.id.plain_chat_message);
                        holder.chatTime = (TextView) row.findViewById(R.id.plain_chat_time);

                        row.setTag(holder);
                    } else {
                        holder = (ChatViewHolder) row.getTag();
                    }

                    holder.chatTime.setText(chat.getChatTime());
                    holder.chatMessage.setText(chat.getMessageText());
                    break;
            }

            // Only rows sent by the current user offer delete on long press. Other rows are set
            // not long-clickable, so a recycled row cannot keep a previous owner's delete listener
            // active.
            if (chat.getFireBaseUser().equalsIgnoreCase(profile.getFireBaseUser())) {
                row.setLongClickable(true);
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Would you like to delete the selected message?");
                        builder.setCancelable(true);
                        builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deleteChat(chat);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(
                                "No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        // Returning true consumes the long press, so no ordinary click follows it.
                        return true;
                    }
                });
            } else {
                row.setLongClickable(false);
            }

            return row;
        }
    }

    /**
     * Each holder caches the child views of one row layout so recycled rows skip findViewById;
     * there is one holder class per view type.
     */
    private static class ChatDateHeaderViewHolder {
        ImageView chatAvatar;
        TextView chatDate;
        TextView chatSenderName;
        TextView chatMessage;
        TextView chatTime;
    }

    private static class ChatPictureHeaderViewHolder {
        ImageView chatAvatar;
        TextView chatSenderName;
        TextView chatMessage;
        TextView chatTime;
    }

    private static class ChatViewHolder {
        TextView chatMessage;
        TextView chatTime;
    }
}
