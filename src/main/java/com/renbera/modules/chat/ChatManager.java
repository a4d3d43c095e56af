package com.renbera.modules.chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.model.ChatMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Keeps the current app's chat channels and their messages in step with the database
 * (apps/<appId>/channels/<channelId>/messages/<messageId>), with each sender's name and avatar
 * from users/<firebase user id>. One per process. The open chat screen registers itself as
 * chatScreen and is told through refreshChat when messages come or go; chatBadge shows how many
 * messages of currentChannel this user has not seen.
 */
public class ChatManager {

    /**
     * Messages per page: pagesShown 3 gives the newest 150.
     */
    private static final int PAGE_SIZE = 50;
    private static ChatManager instance;

    public ChatFragment chatScreen;
    public TextView chatBadge;
    public String currentChannel;

    private Context context;
    private HashMap<String, ChatChannel> channels = new HashMap<>();
    // users/<uid> of each sender, null until its first read comes back.
    private HashMap<String, HashMap<String, Object>> senders = new HashMap<>();
    private HashMap<String, ValueEventListener> senderListeners = new HashMap<>();
    private String channelsPath;
    private DatabaseReference channelsRef;
    private ValueEventListener channelsListener;
    private DataSnapshot channelsSnapshot;

    public static synchronized ChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatManager();
        }
        // Refreshed on every call; refreshChannels and updateBadge cast it to ApplicationHandler.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The channel with this id. An unknown id gets a new empty channel, which fills when its
     * messages arrive.
     */
    public ChatChannel getChannel(String channelId) {
        // Never returns null; a channel made here for an id missing from the database stays with
        // no messages.
        ChatChannel channel = channels.get(channelId);
        if (channel == null) {
            channel = new ChatChannel(channelId);
            channels.put(channelId, channel);
        }
        return channel;
    }

    /**
     * The newest pages of the channel's messages, oldest first.
     */
    public ArrayList<ChatMessage> getMessages(String channelId) {
        ChatChannel channel = getChannel(channelId);
        ArrayList<ChatMessage> messages = new ArrayList<>(channel.getMessages().values());
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage first, ChatMessage second) {
                // Ties on created fall back to message id, so equal times keep one fixed order on
                // every refresh.
                int byCreated = first.getCreated().compareTo(second.getCreated());
                return byCreated != 0 ? byCreated : first.getMessageId().compareTo(second.getMessageId());
            }
        });
        // With 120 messages and pagesShown 1, the newest 50 are returned; with pagesShown 3, all
        // 120.
        int shown = channel.pagesShown * PAGE_SIZE;
        if (messages.size() > shown) {
            return new ArrayList<>(messages.subList(messages.size() - shown, messages.size()));
        }
        return messages;
    }

    /**
     * Adds a page of older messages to what the chat screen shows, then refreshes it in place.
     */
    public void getMoreMessages(String channelId) {
        ChatChannel channel = getChannel(channelId);
        // Only grows while more messages exist than are shown: with 120 messages it goes 1, 2, 3
        // and then stays at 3.
        if (channel.getMessages().size() > channel.pagesShown * PAGE_SIZE) {
            channel.pagesShown++;
        }
        if (chatScreen != null) {
            chatScreen.refreshChat(true);
        }
    }

    /**
     * (Re)starts listening to the current app's channels. Another app's channels are dropped first.
     */
    public void refreshChannels() {
        // The current app must be set; its id picks the database path.
        AppObject currentApp = ((ApplicationHandler) context).getCurrentApp();
        String path = "apps/" + currentApp.getAppId() + "/channels";
        // On a new path, or the first call when channelsPath is null, everything kept is dropped.
        // On the same path, channels, messages and senders stay, and the next snapshot updates
        // them in place.
        if (!path.equals(channelsPath)) {
            clearChat();
        } else {
            // Without this, each refresh would add one more listener and updateChannels would run
            // once per listener.
            channelsRef.removeEventListener(channelsListener);
        }
        channelsPath = path;
        channelsRef = FirebaseDatabase.getInstance().getReference(path);
        channelsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Kept so that sender callbacks can rerun updateChannels against the latest
                // channels data.
                channelsSnapshot = dataSnapshot;
                updateChannels(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Firebase calls onDataChange once with the current data and again on every change under
        // the path.
        channelsRef.addValueEventListener(channelsListener);
    }

    /**
     * Stops listening and forgets all channels, messages and senders; the badge is hidden.
     */
    public void clearChat() {
        // Null on the first call and after an earlier clear.
        if (channelsRef != null) {
            channelsRef.removeEventListener(channelsListener);
        }
        for (Map.Entry<String, ValueEventListener> entry : senderListeners.entrySet()) {
            // Each listener is removed on the same users path it was added to.
            FirebaseDatabase.getInstance().getReference("users/" + entry.getKey()).removeEventListener(entry.getValue());
        }
        channelsPath = null;
        channelsRef = null;
        channelsListener = null;
        channelsSnapshot = null;
        senderListeners.clear();
        senders.clear();
        channels.clear();
        // With no channels left the unread count is 0, so the badge is hidden.
        updateBadge();
    }

    /**
     * Brings the kept channels in line with the last channels snapshot. Nothing is shown until
     * every sender's users node has been read, so rows never appear without a name.
     */
    private void updateChannels(boolean senderChanged) {
        // Sender callbacks can arrive before the first channels snapshot or after clearChat.
        if (channelsSnapshot == null) {
            return;
        }
        boolean waiting = false;
        for (DataSnapshot channelData : channelsSnapshot.getChildren()) {
            // Channels gone from the snapshot stay in the map, but retainAll below empties their
            // messages.
            getChannel(channelData.getKey());
            for (DataSnapshot messageData : channelData.child("messages").getChildren()) {
                Object uid = messageData.child("firebase_user_id").getValue();
                if (uid != null) {
                    // The null that listenToSender stores marks the sender as pending, so later
                    // snapshots never add a second listener.
                    if (!senders.containsKey(uid.toString())) {
                        listenToSender(uid.toString());
                    }
                    waiting = waiting || senders.get(uid.toString()) == null;
                }
            }
        }
        if (waiting) {
            // Nothing is applied yet; the last sender read to arrive reruns this with the stored
            // snapshot.
            return;
        }

        boolean added = false;
        boolean removed = false;
        for (ChatChannel channel : channels.values()) {
            HashMap<String, ChatMessage> messages = channel.getMessages();
            HashSet<String> messageIds = new HashSet<>();
            for (DataSnapshot messageData : channelsSnapshot.child(channel.getChannelId()).child("messages").getChildren()) {
                Object data = messageData.getValue();
                // A message node that is not a map is skipped and, missing from messageIds, is
                // removed below.
                if (data instanceof Map) {
                    messageIds.add(messageData.getKey());
                    // The same object is kept for a message, so the list the chat screen holds
                    // sees the change too.
                    ChatMessage message = messages.get(messageData.getKey());
                    if (message == null) {
                        message = new ChatMessage(messageData.getKey());
                        messages.put(messageData.getKey(), message);
                        added = true;
                    }
                    message.populateFromData((Map<String, Object>) data);
                    // A message without firebase_user_id has sender id "", which finds no user and
                    // leaves the name blank.
                    message.setSender(senders.get(message.getFireBaseUser()));
                }
            }
            // retainAll is true only when it removed something; removed stays true once any
            // channel lost a message.
            removed = messages.keySet().retainAll(messageIds) || removed;
        }

        updateBadge();
        if (chatScreen != null && (added || removed || senderChanged)) {
            // Passes true when something was removed or only existing messages changed, and false
            // when messages were only added.
            chatScreen.refreshChat(removed || !added);
        }
    }

    private void listenToSender(final String uid) {
        // Marked pending before the listener is added; a first read then calls
        // updateChannels(false), and later reads call updateChannels(true) so changed names
        // redraw.
        senders.put(uid, null);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean known = senders.get(uid) != null;
                Object user = dataSnapshot.getValue();
                // A missing or non-map users node becomes an empty map, so the sender is no longer
                // pending and shows a blank name.
                senders.put(uid, user instanceof HashMap ? (HashMap<String, Object>) user : new HashMap<String, Object>());
                updateChannels(known);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        senderListeners.put(uid, listener);
        // Stays registered until clearChat removes it.
        FirebaseDatabase.getInstance().getReference("users/" + uid).addValueEventListener(listener);
    }

    private void updateBadge() {
        if (chatBadge == null) {
            return;
        }
        int unread = 0;
        EndUser profile = ((ApplicationHandler) context).getProfile();
        ChatChannel channel = channels.get(currentChannel);
        if (profile != null && channel != null) {
            for (ChatMessage message : channel.getMessages().values()) {
                // Counts only currentChannel's messages whose seen_by lacks this user's firebase
                // id; with no profile or an unknown channel the count is 0.
                if (!message.getSeenBy().contains(profile.getFireBaseUser())) {
                    unread++;
                }
            }
        }
        if (unread > 0) {
            chatBadge.setText(String.valueOf(unread));
            chatBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout.
            chatBadge.setVisibility(View.INVISIBLE);
        }
    }
}
