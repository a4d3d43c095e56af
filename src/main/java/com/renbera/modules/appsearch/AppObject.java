/*
 * Plain holder for one app's ids, display fields, package id, distance and listing flag. Each
 * field starts null or false and changes only through its setter, which stores the value as given
 * without checks.
 */
package com.renbera.modules.appsearch;

/**
 * One app of the organisation backend, as found by search or by this build's package name.
 */
public class AppObject {

	/**
	 * ChatManager builds its database path apps/<appId>/channels from this value, so a different
	 * id points chat at different channels.
	 */
	private String appId;
	private String apiKey;
	private String appName;
	private String appSubtitle;
	private String appImage;
	private String packageId;
	/**
	 * The distance is kept as text and is never parsed here.
	 */
	private String distance;
	/**
	 * This is false until setListingOnly is called.
	 */
	private boolean listingOnly;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppSubtitle() {
		return appSubtitle;
	}

	public void setAppSubtitle(String appSubtitle) {
		this.appSubtitle = appSubtitle;
	}

	public String getAppImage() {
		return appImage;
	}

	public void setAppImage(String appImage) {
		this.appImage = appImage;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public boolean isListingOnly() {
		return listingOnly;
	}

	public void setListingOnly(boolean listingOnly) {
		this.listingOnly = listingOnly;
	}
}
