/*
 * Reads six app-wide settings from the configuration object in its package-private constructor,
 * which ConfigurationManager calls after each successful fetch, and exposes them read-only.
 */
package com.renbera.configuration;

import org.json.JSONObject;

/**
 * The app-wide settings of a full app's configuration.
 */
public class HomeInfo {

	private String prefAppStatus;
	private String prefSupportedVersion;
	private String prefLayoutStyle;
	private String prefAboutUs;
	private String tags_title;
	private String dark_accent_color;

	/**
	 * optString with no fallback gives an empty string for a missing key, so a missing setting
	 * reads as "" rather than null.
	 */
	HomeInfo(JSONObject configuration) {
		prefAppStatus = configuration.optString("app_status");
		prefSupportedVersion = configuration.optString("supported_version");
		prefLayoutStyle = configuration.optString("layout_style");
		prefAboutUs = configuration.optString("about_us");
		tags_title = configuration.optString("tags_title");
		dark_accent_color = configuration.optString("dark_accent_color");
	}

	public String getPrefAppStatus() {
		return prefAppStatus;
	}

	public String getPrefSupportedVersion() {
		return prefSupportedVersion;
	}

	public String getPrefLayoutStyle() {
		return prefLayoutStyle;
	}

	public String getPrefAboutUs() {
		return prefAboutUs;
	}

	public String getTags_title() {
		return tags_title;
	}

	public String getDark_accent_color() {
		return dark_accent_color;
	}
}
