package com.renbera.modules.urllist;

import android.os.Bundle;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

/**
 * Hosts UrlListFragment from its layout; the fragment reads the URL list extra.
 */
public class UrlListActivity extends A3BannerNotificationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url_list_activity);
		setTitle();
		setHeaderImage();
	}
}
