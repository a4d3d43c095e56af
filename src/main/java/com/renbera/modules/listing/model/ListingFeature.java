/*
 * Plain holder for one feature tab of a listing: its type, title, icon, chat tag id, content-only
 * config string and page URLs. Every field is null until its setter runs, and the setters store
 * values without checks.
 */
package com.renbera.modules.listing.model;

import com.renbera.general.api.Url;
import java.util.ArrayList;

/**
 * One feature tab of a listing.
 */
public class ListingFeature {

	private String featureType;
	private String featureTitle;
	private String featureIcon;
	private String chatTagId;
	private String contentOnlyConfig;
	/**
	 * This list starts null, not empty, so callers check it before iterating.
	 */
	private ArrayList<Url> pageUrls;

	public String getFeatureType() {
		return featureType;
	}

	public void setFeatureType(String featureType) {
		this.featureType = featureType;
	}

	public String getFeatureTitle() {
		return featureTitle;
	}

	public void setFeatureTitle(String featureTitle) {
		this.featureTitle = featureTitle;
	}

	public String getFeatureIcon() {
		return featureIcon;
	}

	public void setFeatureIcon(String featureIcon) {
		this.featureIcon = featureIcon;
	}

	public String getChatTagId() {
		return chatTagId;
	}

	public void setChatTagId(String chatTagId) {
		this.chatTagId = chatTagId;
	}

	public String getContentOnlyConfig() {
		return contentOnlyConfig;
	}

	public void setContentOnlyConfig(String contentOnlyConfig) {
		this.contentOnlyConfig = contentOnlyConfig;
	}

	public ArrayList<Url> getPageUrls() {
		return pageUrls;
	}

	/**
	 * The caller's list itself is kept, so later changes to it show through getPageUrls.
	 */
	public void setPageUrls(ArrayList<Url> pageUrls) {
		this.pageUrls = pageUrls;
	}
}
