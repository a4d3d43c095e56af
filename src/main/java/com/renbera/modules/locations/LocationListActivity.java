/*
 * Downloads a JSON list of locations from a URL passed in the launching intent and shows them in a
 * list, or opens the detail screen directly when exactly one comes back. onCreate shows a progress
 * dialog and starts LocationInfoRetriever, whose background step reads the "result" object's
 * "items" array into Location objects. Its onPostExecute hands them to locationsReceived on the UI
 * thread. The timedOut flag is shared between the task and the activity: a socket timeout sets it,
 * and locationsReceived then shows a connection alert instead of touching the list. refreshData
 * repeats the same fetch against the refresh URL.
 */
package com.renbera.modules.locations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListActivity extends A3BannerNotificationActivity {

	/**
	 * Intent extra keys under which the caller supplies the first fetch's URL and the URL later
	 * used by refreshData.
	 */
	public final static String LOCATION_CONFIG_URL = "com.renbera.modules.locationinfo.configurl";
	public final static String LOCATION_REFRESH_URL = "com.renbera.modules.locationinfo.refreshurl";
	private String refreshUrl;
	private ArrayList<Location> allLocations;
	private String moduleTitle;
	/**
	 * Written on the background thread and read in locationsReceived on the UI thread; reset to
	 * false at the start of each fetch.
	 */
	private boolean timedOut = false;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set the layout
		this.setContentView(R.layout.location_list_activity);
		setTitle();
		// Non-cancelable spinner shown until buildScreen, the single-location handoff or the timeout
		// alert dismisses it.
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);
		allLocations = new ArrayList<Location>();
		// The launching intent must carry extras, since thisBundle is dereferenced with no null
		// check.
		Bundle thisBundle = this.getIntent().getExtras();
		this.refreshUrl = thisBundle.getString(LOCATION_REFRESH_URL);
		this.moduleTitle = thisBundle.getString("com.aware3.module.title");
		LocationInfoRetriever retriever = new LocationInfoRetriever(thisBundle.getString(LOCATION_CONFIG_URL));
		retriever.execute();
	}
	
	private void locationsReceived(ArrayList<Location> locations) {
		// Cleared only when the fetch did not time out, so a timed-out refresh keeps the list the
		// adapter still points at.
		if (!timedOut) {
			allLocations.clear();
			allLocations.addAll(locations);
			// With exactly one location the list is skipped, so the dialog is dismissed here
			// rather than in buildScreen, and finishNow closes this activity so Back skips it;
			// zero or two or more locations go to buildScreen, zero giving an empty list.
			if (allLocations.size() == 1) {
				Location onlyLocation = allLocations.get(0);
				dialog.dismiss();
				showDetailsScreen(onlyLocation, true);
			} else {
				buildScreen();
			}
		} else {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("We're having trouble connecting. Please try again later.");
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void refreshData() {
		// Replaces the dialog field, so the next locationsReceived or buildScreen dismisses this
		// new dialog.
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);
		LocationInfoRetriever retriever = new LocationInfoRetriever(refreshUrl);
		retriever.execute();
	}
		
	private void buildScreen() {
		this.setHeaderImage();
		// The adapter is given allLocations itself, so click positions index the same list the
		// rows were drawn from.
		LocationListArrayAdapter listAdapter = new LocationListArrayAdapter(this, R.id.location_list, allLocations);
		ListView list = (ListView) findViewById(R.id.location_list);
		list.setAdapter(listAdapter);
		//add listener for clicking on list view items
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Location selectedLocation = allLocations.get(position);
				showDetailsScreen(selectedLocation, false);
			}
		});
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	private void showDetailsScreen(Location details, boolean finishNow) {
		Intent locationDetailsIntent = new Intent().setClass(getApplicationContext(), LocationInfoActivity.class);
		locationDetailsIntent.putExtra("com.renbera.modules.locationdetailview.locationdetails", details);
		locationDetailsIntent.putExtra("com.aware3.module.title", this.moduleTitle);
		startActivity(locationDetailsIntent);
		if (finishNow) {
			finish();
		}
	}
	
	
	/**
	 * Each fetch needs a new instance because an AsyncTask runs only once; the parsed result
	 * travels in retrievedLocations, not in the unused return value.
	 */
	private class LocationInfoRetriever extends AsyncTask<String, Void, String> {
		
		URL url;
		ArrayList<Location> retrievedLocations = new ArrayList<Location>();

		LocationInfoRetriever(String configUrl) {
			try {
				// A malformed URL is logged and leaves url null.
				url = new URL(configUrl);
			} catch (MalformedURLException e) {
				CommonUtilities.logException(context, e);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			LocationListActivity.this.timedOut = false;
			final int TIMEOUT_MILLISECONDS = 10000;
			String response = null;
			try {
				URLConnection con = url.openConnection();
				con.setConnectTimeout(TIMEOUT_MILLISECONDS);
				con.setReadTimeout(TIMEOUT_MILLISECONDS);
				InputStream in = new BufferedInputStream( con.getInputStream() );
				try {
					final String DEFAULT_ENCODING = "UTF-8";
					// Lines are rejoined with "\n", so the JSON text keeps its line breaks.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_ENCODING), 8);
			        StringBuilder builder = new StringBuilder();
			        String line = null;
			        while ((line = reader.readLine()) != null) {
			            builder.append(line).append("\n");
			        }
			        response = builder.toString();
				} catch (SocketTimeoutException ste) {
					// Catches timeouts during reading; the outer handler catches those raised
					// while connecting or opening the stream.
					LocationListActivity.this.timedOut = true;
				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				} finally {
					in.close();
				}
			} catch (SocketTimeoutException ste) {
				LocationListActivity.this.timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}
			// response stays null after any network failure, leaving retrievedLocations empty.
			if (response != null) {
				try {
					JSONObject rawJson = new JSONObject(response);
					JSONObject result = rawJson.getJSONObject("result");
					if (result != null) {
						JSONArray locations = result.getJSONArray("items");
						// A JSONException partway through keeps the locations already added; for
						// example, a bad third item leaves two.
						for (int i = 0; i < locations.length(); i++) {
							JSONObject locationJson = locations.getJSONObject(i);
							Location newLocation = new Location();
							newLocation.populateFromRaw(locationJson);
							retrievedLocations.add(newLocation);
						}
					}
				} catch (JSONException e) {
					CommonUtilities.logException(context, e);
				}
			}
			return null;
		}

		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so locationsReceived may touch views.
            locationsReceived(retrievedLocations);
		}
	
	}
}
