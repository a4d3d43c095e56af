package com.renbera.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device facts the screens need: the last known location and a stable identifier of this install.
 */
public class ActivityMonitor {

	private static final String IDENTIFIER_PREF = "com.renbera.identifier";

	private Context context;

	public ActivityMonitor(Context context) {
		this.context = context;
	}

	/**
	 * The newest last known fix of any provider, or null when there is none or no permission.
	 */
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked. "Newest" compares the time of each fix.
			for(String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if(location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// Missing permission ends the search with null, even if an earlier provider already
			// gave a fix.
			return null;
		}
		return best;
	}

	/**
	 * The device's ANDROID_ID, or an id made once for this install when the device has none.
	 */
	public String getIdentifier() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId != null && !androidId.isEmpty()) {
			return androidId;
		}
		SharedPreferences preferences = context.getSharedPreferences(IDENTIFIER_PREF, Context.MODE_PRIVATE);
		// The fallback id is made once and then reused, so it stays the same until the app's data
		// is cleared.
		if(!preferences.contains(IDENTIFIER_PREF)) {
			preferences.edit().putString(IDENTIFIER_PREF, UUID.randomUUID().toString()).apply();
		}
		// Read back instead of kept in a variable. apply() updates the in-memory preferences at
		// once, so a new id is already there.
		return preferences.getString(IDENTIFIER_PREF, null);
	}
}
