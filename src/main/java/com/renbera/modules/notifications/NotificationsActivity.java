/*
 * Shows the notifications layout and sets its title and header image through the inherited
 * banner-activity helpers, with no data fetch.
 */
package com.renbera.modules.notifications;

import android.os.Bundle;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

public class NotificationsActivity extends A3BannerNotificationActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.notifications_activity);
        this.setTitle();
        this.setHeaderImage();
	}
}
