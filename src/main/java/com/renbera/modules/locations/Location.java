/*
 * Holds one location's contact, address, hours, description, image and coordinate data, filled
 * from a JSON object. populateFromRaw runs every per-field *WithRaw reader, then builds the two
 * derived address strings from the street, city, state and zip fields those readers set. The class
 * is Serializable so it can be passed whole as an Intent extra. The info activity reads it back
 * that way and picks which rows to show from which getters return non-empty values.
 */
package com.renbera.modules.locations;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Serializable {
	private String title;
	private String locationDescription;
	private String phone;
	private String email;
	/**
	 * Image URIs in the order the JSON array lists them. This stays null when the raw object has
	 * no images key, and the info screen treats that the same as an empty list.
	 */
	private ArrayList<String> images;
	private String streetAddress1;
	private String streetAddress2;
	private String city;
	private String state;
	private String zipCode;
	private float addressLatitude;
	private float addressLongitude;
	private String locationHours;
	/**
	 * Derived from the address fields by buildDisplayAddress and buildFormattedAddress, which only
	 * populateFromRaw calls. Changing an address part through its plain setter afterwards leaves
	 * these two out of step until populateFromRaw runs again.
	 */
	private String displayAddress;
	private String formattedAddress;
	private String emailSubject;
	
	public void setTitle(String title) {
		this.title=title;
	}
	
	/**
	 * Every *WithRaw reader has this shape. A missing key leaves the field as it was, and a
	 * JSONException from the read is printed and also leaves the field unchanged, so
	 * populateFromRaw keeps going field by field.
	 */
	public void setTitleWithRaw(JSONObject rawObject) {
		if(rawObject.has("name")) {
			try {
				setTitle(rawObject.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setLocationDescription(String locationDescription) {
		this.locationDescription=locationDescription;
	}
	
	public void setLocationDescriptionWithRaw(JSONObject rawObject) {
		if(rawObject.has("description")) {
			try {
				setLocationDescription(rawObject.getString("description"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getLocationHours() {
		return locationHours;
	}
	
	public void setLocationHours(String locationHours) {
		this.locationHours=locationHours;
	}
	
	public void setLocationHoursWithRaw(JSONObject rawObject) {
		if(rawObject.has("serviceTimes")) {
			try {
				setLocationHours(rawObject.getString("serviceTimes"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public String getLocationDescription(){
		return locationDescription;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setPhoneWithRaw(JSONObject rawObject) {
		if(rawObject.has("phone")) {
			try {
				setPhone(rawObject.getString("phone"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getPhone(){
		return phone;		
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setEmailWithRaw(JSONObject rawObject) {
		if(rawObject.has("email")) {
			try {
				setEmail(rawObject.getString("email"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public String getEmail(){
		return email;		
	}
	
	public void setImages(ArrayList<String> images) {
		this.images = images; 
	}
	
	/**
	 * Expects images to be an array of objects, each with a uri string, and keeps only those uri
	 * values in array order. For example, [{"uri":"a.jpg"},{"uri":"b.jpg"}] becomes [a.jpg,
	 * b.jpg].
	 */
	public void setImagesWithRaw(JSONObject rawObject) {
		if(rawObject.has("images")) {
			try {
				ArrayList<String> listData = new ArrayList<String>();
				JSONArray jArray = rawObject.getJSONArray("images");
		        if (jArray != null) {
		           for (int i=0;i<jArray.length();i++){ 
		        	   listData.add(((JSONObject)jArray.get(i)).getString("uri"));
		           } 
		        }
		        // The list is stored only after the whole array is read. A JSONException on any
		        // element, such as one without a uri, leaves the previous images value in place
		        // rather than a partial list.
		        setImages(listData);			 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
	}

	public ArrayList<String> getImages() {
		return images;
	}
	
	public void setStreetAddress1(String streetAddress1) {
		this.streetAddress1 = streetAddress1;
	}
	
	public void setStreetAddress1WithRaw(JSONObject rawObject) {
		if(rawObject.has("address1")) {
			try {
				setStreetAddress1(rawObject.getString("address1"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public String getStreetAddress1() {
		return streetAddress1;
	}
	
	public void setStreetAddress2(String streetAddress2) {
		this.streetAddress2 = streetAddress2;
	}
	
	public void setStreetAddress2WithRaw(JSONObject rawObject) {
		if(rawObject.has("address2")) {
			try {
				setStreetAddress2(rawObject.getString("address2"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getStreetAddress2() {
		return streetAddress2;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setCityWithRaw(JSONObject rawObject) {
		if(rawObject.has("city")) {
			try {
				setCity(rawObject.getString("city"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getCity() {
		return city;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public void setStateWithRaw(JSONObject rawObject) {
		if(rawObject.has("state")) {
			try {
				setState(rawObject.getString("state"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getState() {
		return state;
	}
	
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	public void setZipCodeWithRaw(JSONObject rawObject) {
		if(rawObject.has("zip")) {
			try {
				setZipCode(rawObject.getString("zip"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getZipCode() {
		return zipCode;
	}
	
	public void setAddressLatitude(float addressLatitude) {
		this.addressLatitude = addressLatitude;
	}
	
	public void setAddressLatitudeWithRaw(JSONObject rawObject) {
		if(rawObject.has("latitude")) {
			try {
				// The value is read as a string and parsed; an empty, null or non-numeric value
				// leaves the coordinate unset. Unset coordinates stay 0.
				setAddressLatitude(new Float(rawObject.getString("latitude")));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public float getAddressLatitude() {
		return addressLatitude;
	}
	
	public void setAddressLongitude(float addressLongitude) {
		this.addressLongitude = addressLongitude;
	}
	
	public void setAddressLongitudeWithRaw(JSONObject rawObject) {
		if(rawObject.has("longitude")) {
			try {
				setAddressLongitude(new Float(rawObject.getString("longitude")));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getEmailSubject() {
		return emailSubject;
	}
	
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
	
	public void setEmailSubjectWithRaw(JSONObject rawObject) {
		if (rawObject.has("email_subject")) {
			try {
				setEmailSubject(rawObject.getString("email_subject"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public float getAddressLongitude() {
		return addressLongitude;
	}
	
	public String getDisplayAddress() {
		return displayAddress;
	}
	
	/**
	 * Builds the multi-line text for the address row. Example: street1 12 Main St, no street2,
	 * city Fort Worth, state TX and zip 76102 give 12 Main St, a line break, then Fort Worth, TX
	 * 76102. A non-null street2 adds its own line in between. The result always holds the line
	 * break and comma, so it is never empty once built.
	 */
	private void buildDisplayAddress() {
		String displayAddress="";
		displayAddress+=streetAddress1;
		if (streetAddress2!=null) {
			displayAddress+="\n"+streetAddress2;
		}
		displayAddress+="\n";
		displayAddress+=city+", "+state+" "+zipCode;
		this.displayAddress=displayAddress;
	}
	
	public String getFormattedAddress() {
		return formattedAddress;
	}
	
	/**
	 * Builds the comma-separated query used for the map link, with spaces turned into '+'.
	 * Example: "12 Main St", city "Fort Worth", state TX, zip 76102 gives
	 * "12+Main+St,Fort+Worth,TX,76102". Only street and city are space-replaced, and left out when
	 * absent; state and zip go in as they are.
	 */
	private void buildFormattedAddress() {
		String formattedAddress="";
		if (streetAddress1!=null) {
			formattedAddress+=streetAddress1.replace(" ", "+");
		}
		if (streetAddress2!=null) {
			formattedAddress+=","+streetAddress2.replace(" ", "+");
		}
		if (city!=null) {
			formattedAddress+=","+city.replace(" ","+");
		}
		// State and zip are appended without a null check and with a leading comma, so with no
		// street lines the result starts with a comma. For example, city Austin, state TX and zip
		// 78701 alone give ,Austin,TX,78701.
		formattedAddress+=","+state+","+zipCode;
		this.formattedAddress=formattedAddress;
	}
	
	/**
	 * Keys absent from rawObject keep whatever values the fields already held, so running this on
	 * an already filled Location merges the two sources instead of replacing the old data.
	 */
	public void populateFromRaw(JSONObject rawObject) {
		setTitleWithRaw(rawObject);
		setLocationDescriptionWithRaw(rawObject);
		setLocationHoursWithRaw(rawObject);
		setPhoneWithRaw(rawObject);
		setEmailWithRaw(rawObject);
		setImagesWithRaw(rawObject);
		setStreetAddress1WithRaw(rawObject);
		setStreetAddress2WithRaw(rawObject);
		setCityWithRaw(rawObject);
		setStateWithRaw(rawObject);
		setZipCodeWithRaw(rawObject);
		setAddressLatitudeWithRaw(rawObject);
		setAddressLongitudeWithRaw(rawObject);
		setEmailSubjectWithRaw(rawObject);
		// The two builders must run after the street, city, state and zip readers because they
		// read those fields; run earlier, they would see null or old values.
		buildDisplayAddress();
		buildFormattedAddress();
	}
}
