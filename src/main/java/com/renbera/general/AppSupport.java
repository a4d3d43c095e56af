/*
 * Turns one configured module into an explicit Intent for the activity that shows its type.
 * pairModuleIntent compares the module's type, ignoring case, against a fixed chain of names. For
 * the matching name it sets the target class and the extras that screen reads. It then adds the
 * title and, when present, the header image under A3BannerNotificationActivity's keys.
 * HomeActivity starts the Intent only when it is non-null.
 */
package com.renbera.general;

import android.app.Activity;
import android.content.Intent;

import com.renbera.modules.aboutus.AboutUs;
import com.renbera.modules.contentonly.ContentOnlyActivity;
import com.renbera.modules.expandedvideo.ExpandedVideoActivity;
import com.renbera.modules.locations.LocationListActivity;
import com.renbera.modules.modulepage.ModulePageActivity;
import com.renbera.modules.notifications.NotificationsActivity;
import com.renbera.modules.profile.ProfileActivity;
import com.renbera.modules.urllist.UrlListActivity;
import com.renbera.modules.urllist.UrlListFragment;
import com.renbera.modules.videofeed.VideoFeedActivity;
import com.renbera.modules.webview.WebviewActivity;

/**
 * Maps a full app's module to the Intent of the screen that shows it.
 */
public class AppSupport {

	/**
	 * The Intent that opens the module's screen with the extras that screen reads, or null for an
	 * unknown module type (or a URL list without URLs).
	 */
	public static Intent pairModuleIntent(MyModule module, Activity activity) {
		// Built with no target; each branch sets the class, and an unmatched type discards it.
		Intent intent = new Intent();
		// MyModule stores type through optString, so a missing type is "" and falls through to the
		// null return.
		String type = module.getType();
		// equalsIgnoreCase means "WebView" or "WEBVIEW" select this branch too.
		if("webview".equalsIgnoreCase(type)) {
			intent.setClass(activity, WebviewActivity.class);
			// getUrl is null when the module had no "url", and the extra is then stored as null.
			intent.putExtra(WebviewActivity.CONFIG_URI, module.getUrl());
		}
		else if("content-only".equalsIgnoreCase(type)) {
			intent.setClass(activity, ContentOnlyActivity.class);
			intent.putExtra(ContentOnlyActivity.CONFIG_CONTENT_URL, module.getConfigUrl());
		}
		else if("aboutus".equalsIgnoreCase(type)) {
			// About us, inbox and profile screens get no extra of their own, only the title and
			// header added below.
			intent.setClass(activity, AboutUs.class);
		}
		else if("locations".equalsIgnoreCase(type)) {
			intent.setClass(activity, LocationListActivity.class);
			intent.putExtra(LocationListActivity.LOCATION_CONFIG_URL, module.getConfigUrl());
			intent.putExtra(LocationListActivity.LOCATION_REFRESH_URL, module.getRefreshUrl());
		}
		else if("modulepage".equalsIgnoreCase(type)) {
			intent.setClass(activity, ModulePageActivity.class);
			intent.putExtra(ModulePageActivity.MODULE_PAGE_CONFIG_URL, module.getConfigUrl());
		}
		else if("expandedvideo".equalsIgnoreCase(type)) {
			intent.setClass(activity, ExpandedVideoActivity.class);
			intent.putExtra(ExpandedVideoActivity.EXPANDED_VIDEO_CONFIG_URL, module.getConfigUrl());
			intent.putExtra(ExpandedVideoActivity.EXPANDED_VIDEO_REFRESH_URL, module.getRefreshUrl());
		}
		else if("videofeed".equalsIgnoreCase(type)) {
			intent.setClass(activity, VideoFeedActivity.class);
			intent.putExtra(VideoFeedActivity.VIDEO_FEED_CONFIG_URL, module.getConfigUrl());
		}
		else if("inbox".equalsIgnoreCase(type)) {
			intent.setClass(activity, NotificationsActivity.class);
		}
		else if("profile".equalsIgnoreCase(type)) {
			intent.setClass(activity, ProfileActivity.class);
		}
		else if("url_listview".equalsIgnoreCase(type) && module.getPageUrls().size() > 1) {
			intent.setClass(activity, UrlListActivity.class);
			// The list is wrapped in ParcelableUrlList so it can travel as an Intent extra under
			// UrlListFragment's key.
			intent.putExtra(UrlListFragment.URL_LIST, new ParcelableUrlList(module.getPageUrls()));
		}
		else if("url_listview".equalsIgnoreCase(type) && module.getPageUrls().size() == 1) {
			intent.setClass(activity, WebviewActivity.class);
			intent.putExtra(WebviewActivity.CONFIG_URI, module.getPageUrls().get(0).getUrlLink());
		}
		else {
			// Returns before the title and header extras are added.
			return null;
		}
		// The title is always added, even when it is an empty string.
		intent.putExtra(A3BannerNotificationActivity.MODULE_TITLE, module.getTitle());
		// MyModule gives null for a missing header_image, so in that case the header extra is left
		// out entirely.
		if(module.getHeaderImage() != null) {
			intent.putExtra(A3BannerNotificationActivity.MODULE_HEADER, module.getHeaderImage());
		}
		return intent;
	}
}
