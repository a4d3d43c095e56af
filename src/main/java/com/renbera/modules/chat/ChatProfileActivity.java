/*
 * Shows the sender of one chat message: their avatar, their name, and whether they are online. It
 * reads the channel and message ids from its intent extras, which the chat list sets when an
 * avatar is tapped, and looks the message up in ChatManager's cached channel. It then reads the
 * app's online node for the sender's Firebase user id once. The status starts as offline and
 * changes to online only if that node exists.
 */
package com.renbera.modules.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.chat.model.ChatMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatProfileActivity extends A3BannerNotificationActivity {

    /**
     * Intent extra keys; both values are String ids.
     */
    public static final String CHAT_PROFILE_CHANNEL = "com.renbera.modules.chat.profile.chatChannel";
    public static final String CHAT_PROFILE_MESSAGE = "com.renbera.modules.chat.profile.chatMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_profile_activity);
        menuHidden = true;

        Bundle extras = getIntent().getExtras();
        String channelId = (String) extras.get(CHAT_PROFILE_CHANNEL);
        String messageId = (String) extras.get(CHAT_PROFILE_MESSAGE);
        // The message is looked up by id among the channel's cached messages. If it is absent,
        // chat is null and the profile views are left unfilled.
        ChatMessage chat = ChatManager.getInstance(this).getChannel(channelId).getMessages().get(messageId);

        ImageView profilePic = (ImageView) findViewById(R.id.chat_profile_picture);
        TextView profileName = (TextView) findViewById(R.id.chat_profile_name);

        if (chat != null) {
            // Without an avatar URL the picture is hidden entirely, unlike the chat list, which
            // shows a placeholder.
            if (chat.getSenderAvatar() != null && !chat.getSenderAvatar().equalsIgnoreCase("")) {
                profilePic.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = CommonUtilities.getImageLoader(this);
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build();
                imageLoader.displayImage(chat.getSenderAvatar(), profilePic, options);
            } else {
                profilePic.setVisibility(View.GONE);
            }

            String senderName = chat.getSenderFirstName() + " " + chat.getSenderLastName();
            profileName.setText(senderName);

            // Offline is shown by default so the screen shows a status before the asynchronous
            // read returns.
            final ImageView onlineIndicator = (ImageView) findViewById(R.id.chat_profile_online_indicator);
            onlineIndicator.setImageDrawable(getResources().getDrawable(R.drawable.offline));
            final TextView onlineStatus = (TextView) findViewById(R.id.chat_profile_online_status);
            onlineStatus.setText(R.string.chat_status_offline);

            AppObject currentApp = ((ApplicationHandler) getApplicationContext()).getCurrentApp();
            String onlinePath = "apps/" + currentApp.getAppId() + "/online/" + chat.getFireBaseUser();
            DatabaseReference onlineRef = FirebaseDatabase.getInstance().getReference(onlinePath);
            // A single-value read fetches the node once, so the status does not change while the
            // screen is open. Presence means only that the node exists; its value is not read.
            onlineRef.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                onlineStatus.setText(R.string.chat_status_online);
                                onlineIndicator.setImageDrawable(getResources().getDrawable(R.drawable.online));
                            } else {
                                onlineStatus.setText(R.string.chat_status_offline);
                                onlineIndicator.setImageDrawable(getResources().getDrawable(R.drawable.offline));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    }
            );
        }
    }

}
