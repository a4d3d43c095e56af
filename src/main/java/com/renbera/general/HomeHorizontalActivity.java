package com.renbera.general;

import com.renbera.cwc_877.R;

/**
 * Home of a full app for every layout style other than "tile" and "tile-full": the same home with
 * the modules as horizontal rows.
 */
public class HomeHorizontalActivity extends HomeActivity {

	/**
	 * Set in the constructor so they are in place when HomeActivity.onCreate reads them.
	 */
	public HomeHorizontalActivity() {
		homeLayout = R.layout.home_horizontal_activity;
		moduleLayout = R.layout.home_horizontal_item;
	}
}
