/*
 * Plain holder for an organisation's listing: its name and description, the info tab's label and
 * icon, claim state and claim URL, contact and address strings, two feature lists and an accent
 * colour. The strings and both lists start null and listingClaimed starts false, and each setter
 * stores its value as given, without checks or copies.
 */
package com.renbera.modules.listing.model;

import java.util.ArrayList;

/**
 * An organisation's listing: its page, contact rows and feature tabs.
 */
public class ListingInfo {

	private String name;
	private String description;
	private String infoTabName;
	private String infoTabIcon;
	/**
	 * The claim flag is stored apart from claimUrl; nothing here ties the two together, so each
	 * must be set on its own.
	 */
	private boolean listingClaimed;
	private String claimUrl;
	private String phone;
	private String email;
	private String logo;
	private String background;
	/**
	 * Both address strings are kept exactly as given; neither one is derived from the other here.
	 */
	private String displayAddress;
	private String formattedAddress;
	/**
	 * The list stays null until setFeatures runs. The setter keeps the caller's list itself, so
	 * later additions to that list show up here.
	 */
	private ArrayList<ListingFeature> features;
	/**
	 * This second feature list is separate from features, and nothing here merges them or removes
	 * duplicates between them.
	 */
	private ArrayList<ListingFeature> moreFeatures;
	private String accentColor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInfoTabName() {
		return infoTabName;
	}

	public void setInfoTabName(String infoTabName) {
		this.infoTabName = infoTabName;
	}

	public String getInfoTabIcon() {
		return infoTabIcon;
	}

	public void setInfoTabIcon(String infoTabIcon) {
		this.infoTabIcon = infoTabIcon;
	}

	public boolean isListingClaimed() {
		return listingClaimed;
	}

	public void setListingClaimed(boolean listingClaimed) {
		this.listingClaimed = listingClaimed;
	}

	public String getClaimUrl() {
		return claimUrl;
	}

	public void setClaimUrl(String claimUrl) {
		this.claimUrl = claimUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getDisplayAddress() {
		return displayAddress;
	}

	public void setDisplayAddress(String displayAddress) {
		this.displayAddress = displayAddress;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public ArrayList<ListingFeature> getFeatures() {
		return features;
	}

	/**
	 * Passing null sets the list back to null rather than emptying it.
	 */
	public void setFeatures(ArrayList<ListingFeature> features) {
		this.features = features;
	}

	public ArrayList<ListingFeature> getMoreFeatures() {
		return moreFeatures;
	}

	public void setMoreFeatures(ArrayList<ListingFeature> moreFeatures) {
		this.moreFeatures = moreFeatures;
	}

	public void setAccentColor(String accentColor) {
		this.accentColor = accentColor;
	}
}
