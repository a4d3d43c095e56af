/*
 * Process-wide state held on the Application object, which any component reaches by casting its
 * application context. The current app, listing, end-user profile and a few flags live in memory
 * only. Each app's push registration id is kept in the GCM_SHARED_PREF preferences, keyed by app
 * id. gcmRegistration and gcmUnregistration send the C2DM register and unregister broadcasts.
 * storeGcmRegistration records an id for the current app, and gcmIsRegistered reads it back.
 */
package com.renbera.general;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renbera.general.api.model.EndUser;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.listing.model.ListingInfo;

/**
 * Holds the app, listing and profile the user is in, and the push registration state of each app.
 */
public class ApplicationHandler extends Application {

	public static final String NOTIFICATION_SHARED_PREF = "com.renbera.notifications.read";
	public static final String NOTIFICATION_READ_MESSAGES = "com.renbera.notifications.readMessages";
	public static final String NOTIFICATION_DELETED_PREF = "com.renbera.notifications.deleted";
	public static final String NOTIFICATION_DELETED_MESSAGES = "com.renbera.notifications.deletedMessages";

	/**
	 * Sentinel returned instead of null when no registration id is stored, so callers compare
	 * against this value.
	 */
	public static final String GCM_IS_NULL = "com.renbera.gcm.null";
	public static final String GCM_SHARED_PREF = "com.renbera.gcm";

	/**
	 * Null until setCurrentApp; ConfigurationManager and HomeActivity read its id and key to build
	 * request URLs.
	 */
	private AppObject currentApp;
	private ListingInfo currentListing;
	private EndUser profile;
	private boolean profileRetrieved;
	private boolean hasUnreadNotifications;
	private String activeModuleId;

	public AppObject getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(AppObject currentApp) {
		this.currentApp = currentApp;
	}

	public ListingInfo getCurrentListing() {
		return currentListing;
	}

	public void setCurrentListing(ListingInfo currentListing) {
		this.currentListing = currentListing;
	}

	public EndUser getProfile() {
		return profile;
	}

	public void setProfile(EndUser profile) {
		this.profile = profile;
	}

	public void setProfileRetrieved(boolean profileRetrieved) {
		this.profileRetrieved = profileRetrieved;
	}

	public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
		this.hasUnreadNotifications = hasUnreadNotifications;
	}

	public void setActiveModuleId(String activeModuleId) {
		this.activeModuleId = activeModuleId;
	}

	/**
	 * The registration id stored for the current app, or GCM_IS_NULL while it has none.
	 */
	public String gcmIsRegistered() {
		// With no current app, the answer is simply "not registered".
		if(currentApp == null) {
			return GCM_IS_NULL;
		}
		// Keyed by app id, so each app keeps its own registration and switching apps reads a
		// different entry.
		return getSharedPreferences(GCM_SHARED_PREF, Context.MODE_PRIVATE).getString(currentApp.getAppId(), GCM_IS_NULL);
	}

	/**
	 * Asks the platform's push service for a registration; PushReceiver stores the answer.
	 */
	public void gcmRegistration() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The PendingIntent to an empty Intent lets the push service identify this package;
		// FLAG_IMMUTABLE keeps it from being altered.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		// Needs a current app, since its id is sent as the sender.
		registrationIntent.putExtra("sender", currentApp.getAppId());
		sendBroadcast(registrationIntent);
	}

	public void storeGcmRegistration(String registrationId) {
		// With no current app there is no key to store under, and the id is dropped.
		if(currentApp != null) {
			getSharedPreferences(GCM_SHARED_PREF, Context.MODE_PRIVATE).edit().putString(currentApp.getAppId(), registrationId).apply();
		}
	}

	/**
	 * Drops the app's registration, locally and with the push service.
	 */
	public void gcmUnregistration(AppObject app) {
		SharedPreferences preferences = getSharedPreferences(GCM_SHARED_PREF, Context.MODE_PRIVATE);
		// Only an app with a stored registration sends an unregister request; otherwise nothing
		// happens.
		if(preferences.contains(app.getAppId())) {
			Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			sendBroadcast(unregistrationIntent);
			// The local entry is removed right after the broadcast without waiting for a reply, so
			// gcmIsRegistered returns GCM_IS_NULL at once.
			preferences.edit().remove(app.getAppId()).apply();
		}
	}
}
