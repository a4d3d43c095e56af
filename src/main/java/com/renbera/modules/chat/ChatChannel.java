package com.renbera.modules.chat;

import com.renbera.modules.chat.model.ChatMessage;

import java.util.HashMap;

/**
 * One chat channel of the current app and the messages ChatManager keeps for it.
 */
public class ChatChannel {

    private String channelId;
    /**
     * This exact map is handed out and changed in place by ChatManager; callers get no copy.
     */
    private HashMap<String, ChatMessage> messages = new HashMap<>();
    // How many pages of the newest messages the chat screen shows; getMoreMessages adds one.
    int pagesShown = 1;

    /**
     * pagesShown starts at 1, so a new channel shows at most one page of messages.
     */
    public ChatChannel(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * All kept messages of the channel, keyed by message id.
     */
    public HashMap<String, ChatMessage> getMessages() {
        return messages;
    }
}
