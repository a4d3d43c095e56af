package com.renbera.modules.chat;

import android.os.Bundle;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

/**
 * Hosts ChatFragment from its layout; the fragment reads the channel id from this activity's
 * intent ("com.renbera.modules.chat.ChatActivity.channelId").
 */
public class ChatActivity extends A3BannerNotificationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout creates the fragment, which then reads channelId from this activity's intent.
        setContentView(R.layout.chat_activity);
        setTitle();
    }
}
