package com.renbera.general.api.model;

import android.text.TextUtils;
import android.util.Patterns;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The end user of this device for the current app, as the backend keeps it.
 */
public class EndUser {

	private String endUserId;
	private String fireBaseUser;
	private String firebaseToken;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String email;
	private String streetAddress;
	private String postalCode;
	private String deviceId;
	private String profilePhotoUrl;
	private String coverPhotoUrl;
	private boolean phoneVerified;
	private boolean hasPasscode;
	private boolean hasCoverPhoto;
	private boolean hasProfilePhoto;

	/**
	 * Fills the user from the backend's {"user": {...}} answer; a missing or unreadable user leaves
	 * the fields as they are.
	 */
	public void populateFromJson(String json) {
		try {
			// Throws only when the text is not a JSON object, and that case is caught below.
			JSONObject user = new JSONObject(json).optJSONObject("user");
			if(user == null) {
				return;
			}
			// A key that is missing or JSON null keeps the current value. Any other value is read
			// as text, so a numeric id 42 becomes "42".
			endUserId = optString(user, "id", endUserId);
			firstName = optString(user, "first_name", firstName);
			lastName = optString(user, "last_name", lastName);
			phoneNumber = optString(user, "phone", phoneNumber);
			email = optString(user, "email", email);
			streetAddress = optString(user, "street_one", streetAddress);
			postalCode = optString(user, "postal_code", postalCode);
			deviceId = optString(user, "identifier", deviceId);
			profilePhotoUrl = optString(user, "profile_photo", profilePhotoUrl);
			coverPhotoUrl = optString(user, "cover_photo", coverPhotoUrl);
			firebaseToken = optString(user, "firebase_token", firebaseToken);
			// A missing key, or a value that is not a boolean or "true"/"false", keeps the current
			// value.
			phoneVerified = user.optBoolean("phone_verified", phoneVerified);
			hasPasscode = user.optBoolean("has_passcode", hasPasscode);
			// The flags follow the URLs after merging, so a photo URL kept from before still
			// counts.
			hasProfilePhoto = profilePhotoUrl != null;
			hasCoverPhoto = coverPhotoUrl != null;
		} catch (JSONException e) {
			// not a user answer: the fields stay as they are
		}
	}

	/**
	 * The fields the profile form marks required (first name, last name, email) are filled and the
	 * email is a valid address.
	 */
	public boolean profileIsComplete() {
		return validateEndUser().isEmpty();
	}

	/**
	 * What keeps the profile from being complete, as a message for the user: the required fields
	 * that are missing and an email that is not a valid address. Empty when nothing does.
	 */
	public String validateEndUser() {
		ArrayList<String> missing = new ArrayList<String>();
		// Each required field that is missing adds its name, in form order.
		if(isBlank(firstName)) {
			missing.add("first name");
		}
		if(isBlank(lastName)) {
			missing.add("last name");
		}
		if(isBlank(email)) {
			missing.add("email address");
		}
		String message = "";
		if(!missing.isEmpty()) {
			// The last name is joined with "and". Missing first name and email gives "Please enter
			// your first name and email address."; all three missing gives "Please enter your
			// first name, last name and email address."
			String last = missing.remove(missing.size() - 1);
			message = "Please enter your " + (missing.isEmpty() ? "" : TextUtils.join(", ", missing) + " and ") + last + ".";
		}
		// Checked on the trimmed email. This sentence follows the missing-fields sentence after a
		// space; for example, "x@" adds "\"x@\" is not a valid email address."
		if(!isBlank(email) && !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			message += (message.isEmpty() ? "" : " ") + "\"" + email.trim() + "\" is not a valid email address.";
		}
		return message;
	}

	private static boolean isBlank(String value) {
		// A value of only spaces counts as missing.
		return value == null || value.trim().isEmpty();
	}

	private static String optString(JSONObject object, String key, String fallback) {
		// isNull is true both for a missing key and for JSON null.
		return object.isNull(key) ? fallback : object.optString(key);
	}

	public String getEndUserId() {
		return endUserId;
	}

	public void setEndUserId(String endUserId) {
		this.endUserId = endUserId;
	}

	public String getFireBaseUser() {
		return fireBaseUser;
	}

	public void setFireBaseUser(String fireBaseUser) {
		this.fireBaseUser = fireBaseUser;
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getProfilePhotoUrl() {
		return profilePhotoUrl;
	}

	public String getCoverPhotoUrl() {
		return coverPhotoUrl;
	}

	public boolean isPhoneVerified() {
		return phoneVerified;
	}

	public boolean isHasPasscode() {
		return hasPasscode;
	}

	public boolean isHasCoverPhoto() {
		return hasCoverPhoto;
	}

	public void setHasCoverPhoto(boolean hasCoverPhoto) {
		this.hasCoverPhoto = hasCoverPhoto;
	}

	public boolean isHasProfilePhoto() {
		return hasProfilePhoto;
	}

	public void setHasProfilePhoto(boolean hasProfilePhoto) {
		this.hasProfilePhoto = hasProfilePhoto;
	}
}
