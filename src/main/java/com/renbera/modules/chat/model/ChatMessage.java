package com.renbera.modules.chat.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One message of a chat channel, as stored under apps/<appId>/channels/<channelId>/messages,
 * with its sender's name and avatar taken from users/<firebase user id>.
 */
public class ChatMessage {

    private String messageId;
    /**
     * Null until populateFromData runs; getChatDate and getChatTime need it set.
     */
    private Long created;
    private String messageText;
    /**
     * Starts as "" so that sender lookups before population get a string, not null.
     */
    private String fireBaseUser = "";
    private ArrayList<String> seenBy = new ArrayList<>();
    private String senderFirstName = "";
    private String senderLastName = "";
    private String senderAvatar;

    public ChatMessage(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Fills the message from its database node: created, message, firebase_user_id, seen_by.
     */
    public void populateFromData(Map<String, Object> data) {
        Object createdValue = data.get("created");
        // A missing or non-numeric created gives 0; a double such as 1.5E12 becomes 1500000000000.
        created = createdValue instanceof Number ? ((Number) createdValue).longValue() : 0L;
        messageText = data.get("message") == null ? "" : String.valueOf(data.get("message"));
        fireBaseUser = data.get("firebase_user_id") == null ? "" : String.valueOf(data.get("firebase_user_id"));
        // Rebuilt on every call, so a user dropped from seen_by no longer counts as having seen
        // it.
        seenBy = new ArrayList<>();
        Object seen = data.get("seen_by");
        // Firebase gives a list for keys 0, 1, 2 and so on, and a map otherwise; either way only
        // the values are taken as user ids.
        if (seen instanceof Map) {
            seen = new ArrayList<>(((Map<?, ?>) seen).values());
        }
        if (seen instanceof List) {
            for (Object uid : (List<?>) seen) {
                // Non-text entries become text: the number 5 becomes "5".
                seenBy.add(String.valueOf(uid));
            }
        }
    }

    /**
     * Takes the sender's name and avatar from their users/<uid> node; null leaves them blank.
     */
    public void setSender(Map<String, Object> user) {
        senderFirstName = user == null || user.get("first_name") == null ? "" : String.valueOf(user.get("first_name"));
        senderLastName = user == null || user.get("last_name") == null ? "" : String.valueOf(user.get("last_name"));
        // Unlike the names, a missing avatar stays null rather than "".
        senderAvatar = user == null || user.get("avatar") == null ? null : String.valueOf(user.get("avatar"));
    }

    public String getMessageId() {
        return messageId;
    }

    public Long getCreated() {
        return created;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getFireBaseUser() {
        return fireBaseUser;
    }

    public ArrayList<String> getSeenBy() {
        return seenBy;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    /**
     * The day of the message as "MMMM d, yyyy" in Locale.US, the form ChatFragment compares.
     */
    public String getChatDate() {
        // Locale.US keeps English month names whatever the device language; the day is taken in
        // the device's time zone.
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(created));
    }

    public String getChatTime() {
        // Gives for example "3:05 PM".
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(created));
    }
}
