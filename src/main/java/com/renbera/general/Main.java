/*
 * Boots the app from a launcher screen by working out which app configuration to run and then
 * starting the matching home screen. When the package is the universal build, it reuses an app
 * already held by ApplicationHandler, or looks up the device IP, asks the server graph for a
 * linked app, and falls back to app search. Any other package searches the setup API by its own
 * package name. Once an app is chosen, retrieveSetup sends listing-only apps to the organization
 * fetch and others through a configuration fetch, a status check and a version check. The
 * background tasks share the activity's ipAddress and configurationManager fields, and
 * setupConfigurationManager must run before any full setup.
 */
package com.renbera.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationFetchCompletion;
import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.cwc_877.R;
import com.renbera.general.api.Url;
import com.renbera.helpers.DotVersion;
import com.renbera.helpers.EncryptionUtility;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.appsearch.AppSearchActivity;
import com.renbera.modules.listing.ListingHomeActivity;
import com.renbera.modules.listing.model.ListingFeature;
import com.renbera.modules.listing.model.ListingInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

	/**
	 * Dialog ids share one namespace: showDialog, dismissDialog and the switch in onCreateDialog
	 * all key on these four values, so a new dialog needs an id distinct from each of them.
	 */
	public static final int DIALOG_INTERNET_LOADING = 314;
	public static final int APP_STATUS_TRIGGERED = 1;
	public static final int APP_UPDATE_NEEDED = 2;
	public static final int DIALOG_INTERNET_ERROR = 561;
	/**
	 * Static and filled by setVersionCodes from the installed package info; both stay null if that
	 * lookup fails.
	 */
	public static Integer VERSION_CODE;
	public static String VERSION_NAME;

	private ConfigurationManager configurationManager;
	private ConfigurationFetchCompletion configurationFetchCompletion;
	public String packageName;
	/**
	 * Filled from the launching intent's notification extras and forwarded to the home screen by
	 * checkVersionNumber.
	 */
	public String push_message_id;
	public String push_message_text;
	public String initial_module_id;

	private View setupTimedOutView;
	private String ipAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Notification extras are read before any boot path starts, because both paths can end in
		// checkVersionNumber, which reads these fields.
		Intent eventIntent = getIntent();
		if(eventIntent.hasExtra("notification_id")) {
			push_message_id = eventIntent.getStringExtra("notification_id");
		}

		if(eventIntent.hasExtra("notification_message")) {
			push_message_text = eventIntent.getStringExtra("notification_message");
		}
		
		if(eventIntent.hasExtra("notification_module_id")){
			initial_module_id = eventIntent.getStringExtra("notification_module_id");
		}

		// A "load_app" extra skips the boot screen and reuses the app already held by
		// ApplicationHandler; on both paths the version fields and packageName are filled first,
		// since checkForLoadedApp and the update dialog read packageName.
		if(eventIntent.hasExtra("load_app")){
			setVersionCodes();
			setupConfigurationManager();
			ApplicationHandler application = (ApplicationHandler) getApplicationContext();
			retrieveSetup(application.getCurrentApp());
		} else {
			setVersionCodes();
			showLoadingScreen();
		}

		// super.onCreate runs only after the chosen boot path has started, so the layout and any
		// background tasks are already set up when the base class finishes creating the activity.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Fills the static version fields and packageName from PackageManager for this app's own
	 * package. A missing package is only logged, which leaves packageName null for the later
	 * checks.
	 */
	private void setVersionCodes() {
		try {
			PackageManager manager = getPackageManager();
			if(manager != null) {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				VERSION_CODE = info.versionCode;
				VERSION_NAME = info.versionName;
				packageName = getPackageName();
			}
		} catch (PackageManager.NameNotFoundException e) {
			CommonUtilities.logException(this, e);
		}
	}

	/**
	 * Boot-screen path: the layout must be set before the footer and banner look up their views by
	 * id, and only then does checkForLoadedApp start the lookup chain.
	 */
	private void showLoadingScreen() {
		setContentView(R.layout.bootscreen_layout);
		setVersionFooter();
		showDevelopmentBannerIfDev();
		checkForLoadedApp();
	}

	/**
	 * The footer appends a bullet and the version text to the powered-by string, and shows the
	 * plain string when DotVersion returns an empty version; any failure, such as a missing view,
	 * is logged and the footer is left unchanged.
	 */
	private void setVersionFooter() {
		try{
			// The same literal is compared in checkVersionNumber; if one copy changes without the
			// other, the shown version differs from the one used for the update check.
			DotVersion version = new DotVersion("26.5.0");
			TextView versionTextView = (TextView) findViewById(R.id.poweredByVersion);
			if(!version.getVersion().equals("")){
				versionTextView.setText(getString(R.string.poweredByAware3NoVersion) + "  \u2022 " + version.getVersion());
			} else {
				versionTextView.setText(getString(R.string.poweredByAware3NoVersion));
			}
		} catch (Exception e){
			CommonUtilities.logException(this, e);
		}
	}

	private void showDevelopmentBannerIfDev() {
		// The inDev boolean resource decides this; when it is false the three banner views keep
		// the visibility set in the layout.
		boolean shouldShowDevBanner = getResources().getBoolean(R.bool.inDev);
		if(shouldShowDevBanner){
			View developmentBannerBG = findViewById(R.id.developmentBannerBG);
			TextView developmentBannerTop = (TextView)findViewById(R.id.developmentBannerTop);
			TextView developmentBannerBottom = (TextView)findViewById(R.id.developmentBannerBottom);

			developmentBannerBG.setVisibility(View.VISIBLE);
			developmentBannerTop.setVisibility(View.VISIBLE);
			developmentBannerBottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks how to find the app. A package name containing the universal marker uses the app held
	 * by ApplicationHandler, or, if none is held, starts the IP, graph and search chain. Any other
	 * package is resolved by AppSearchRetriever against its own package name.
	 */
	private void checkForLoadedApp() {
		setupConfigurationManager();
		ApplicationHandler application = (ApplicationHandler) getApplication();
		if(packageName.contains("com.aware3.universal")) {
			if(application.getCurrentApp() != null) {
				retrieveSetup(application.getCurrentApp());
			} else {
				retrieveIpAddress();
			}
		} else {
			// The task holds this activity as its Context and posts the encrypted setup request on
			// a background thread; its onPostExecute calls back into retrieveSetup.
			AppSearchRetriever appRetriever = new AppSearchRetriever(packageName, this);
			appRetriever.execute();
		}
	}

	/**
	 * Must run before fullSetupCall, which uses both fields set here. The encryption singleton is
	 * created first so that later encrypted requests have an instance bound to the application
	 * context.
	 */
	private void setupConfigurationManager() {
		EncryptionUtility.getInstance(getApplicationContext());
		configurationManager = ConfigurationManager.getInstance(getApplicationContext());
		final Context main = this;
		// Success and failure both go on to checkAppStatus, which then works from whatever
		// HomeInfo the manager holds, whether fetched or stored.
		configurationFetchCompletion = new ConfigurationFetchCompletion(){
			@Override
			public void configurationFetchSuccessful() {
				checkAppStatus();
			}

			@Override
			public void configurationFetchFailed() {
				checkAppStatus();
			}

			@Override
			public void configurationFetchPresentDialog(int dialog) {
				try{
					// dismissDialog throws IllegalArgumentException for an id that was never shown
					// through showDialog, so that case is logged instead of ending the activity.
					dismissDialog(dialog);
				} catch (IllegalArgumentException e){
					CommonUtilities.logException(main, e);
				}
			}

		};
	}
	
	/**
	 * Opens app search after a 3000 ms delay. TimerTask.run executes on the timer's own thread,
	 * not the UI thread, and the task starts the activity directly from there.
	 */
	private void showAppSearch() {
		Timer appSearchTimer = new Timer();
		appSearchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent i = new Intent(Main.this, AppSearchActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Main.this.startActivity(i);
			}
		}, 3000);
	}

	/**
	 * Single branch point after an app is chosen: listing-only apps go to the organization
	 * endpoint and skip configuration, version and status checks; all other apps take the full
	 * configuration path.
	 */
	private void retrieveSetup(AppObject application) {
		if(application.isListingOnly()) {
			listingOnlySetup(application);
		} else {
			fullSetupCall(application);
		}
	}
	
	/**
	 * No loading dialog is shown on this path; the boot screen stays until the task's
	 * onPostExecute either opens the listing or does nothing.
	 */
	private void listingOnlySetup(AppObject application) {
		OrganizationRetriever listingRetriever = new OrganizationRetriever(application.getAppId(), this);
		listingRetriever.execute();
	}
	
	/**
	 * Shows the loading dialog, starts the asynchronous configuration fetch, and arms a 15000 ms
	 * watchdog. The watchdog fires whether or not the fetch has finished, so retryRunnable decides
	 * at that point whether to report an error.
	 */
	private void fullSetupCall(AppObject application) {
		showDialog(DIALOG_INTERNET_LOADING);
		configurationManager.fetchConfiguration(configurationFetchCompletion);
		Timer setupTimeoutTimer = new Timer();
		setupTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				setupTimedOut();
			}
		}, 15000);
	}

	/**
	 * The timer thread cannot show dialogs, so the check is posted to the UI thread.
	 */
	private void setupTimedOut() {
		runOnUiThread(retryRunnable);
	}

	/**
	 * Shows the connection error only when the manager still has no HomeInfo after 15 s and the
	 * activity is not already finishing, so a finished fetch or an exit in progress suppresses it.
	 */
	private Runnable retryRunnable = new Runnable(){

		@Override
		public void run() {
			// No configuration to act on, stored or fetched, means boot has not moved on.
			if(configurationManager.getHomeInfo() == null && !isFinishing()) {
				showDialog(DIALOG_INTERNET_ERROR);
			}
		}

	};

	/**
	 * Registers for push only when ApplicationHandler reports the GCM_IS_NULL state, so repeated
	 * boots do not register again once a registration exists.
	 */
	private void gcmRegistration() {
		ApplicationHandler application = (ApplicationHandler) getApplication();
		if(application.gcmIsRegistered().equals(ApplicationHandler.GCM_IS_NULL)){
			application.gcmRegistration();
		}
	}

	/**
	 * Any non-empty status other than the literal "Empty" disables the app. For example, "Empty"
	 * or a null status continues to the version check, while any other text shows the disabled
	 * dialog, whose only button ends the process.
	 */
	private void checkAppStatus(){
		ConfigurationManager cmSupport = ConfigurationManager.getInstance(this);
		HomeInfo homeInfo = cmSupport.getHomeInfo();
		String appStatus = null;
		if(homeInfo != null && homeInfo.getPrefAppStatus() != null){
			appStatus = homeInfo.getPrefAppStatus();
		}
		if(appStatus != null && !appStatus.isEmpty() && !appStatus.contentEquals("Empty")){
			showDialog(APP_STATUS_TRIGGERED);
		} else {
			checkVersionNumber();
		}
	}

	/**
	 * Does nothing when no HomeInfo exists, leaving the boot screen and the loading dialog in
	 * place until the 15 s watchdog reports a connection error.
	 */
	private void checkVersionNumber() {
		ConfigurationManager cmSupport = ConfigurationManager.getInstance(this);
		HomeInfo homeInfo = cmSupport.getHomeInfo();
		if(homeInfo != null){
			DotVersion max = new DotVersion(homeInfo.getPrefSupportedVersion());
			DotVersion current = new DotVersion("26.5.0");
			// The update dialog is shown only when DotVersion.compareTo returns exactly 1 for the
			// server's supported version against the built-in 26.5.0; any other result starts the
			// home screen.
			if(max.compareTo(current) == 1) {
				if(!isFinishing()) {
					showDialog(APP_UPDATE_NEEDED, null);
				}
			} else {
				// "tile" and "tile-full" both open the grid home; any other layout style opens the
				// horizontal home.
				String layoutType = homeInfo.getPrefLayoutStyle();
				Intent homeIntent;
				if(layoutType.equals("tile") || layoutType.equals("tile-full")){
					homeIntent = new Intent(Main.this, HomeActivity.class);
				} else {
					homeIntent = new Intent(Main.this, HomeHorizontalActivity.class);
				}
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Push extras travel only as a pair: if either the id or the text is missing,
				// neither is sent, and the module id is forwarded only alongside them.
				if(push_message_id != null && push_message_text != null) {
					homeIntent.putExtra("com.renbera.push_message_id", push_message_id);
					homeIntent.putExtra("com.renbera.push_message_text", push_message_text);
					if(initial_module_id != null){
						homeIntent.putExtra("moduleID", initial_module_id);
					}
				}
				Main.this.startActivity(homeIntent);
				// Push registration starts only after a home screen has been launched, so disabled
				// or outdated apps never register.
				gcmRegistration();
			}
		}
	}

	/**
	 * First step of the universal lookup chain; IpAddressRetriever stores the address in ipAddress
	 * and then triggers checkDeepLinking or app search.
	 */
	private void retrieveIpAddress(){
		IpAddressRetriever ipRetriever = new IpAddressRetriever(this);
		ipRetriever.execute();
	}

	/**
	 * The graph URL is built in the task's constructor from ipAddress, so this must run only after
	 * IpAddressRetriever has set it.
	 */
	private void checkDeepLinking() {
		GraphRetriever graphRetriever = new GraphRetriever(this);
		graphRetriever.execute();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog;

		switch(id) {
		case DIALOG_INTERNET_LOADING:
			// The progress dialog is neither indeterminate nor cancelable, so the user cannot
			// dismiss it; it stays until the watchdog or a fetch callback acts.
			dialog = MyProgressDialog.show(this, "", "", false, false);
			return dialog;
		case APP_STATUS_TRIGGERED: 
			builder.setMessage("This app has been disabled. Please check back soon!");
			builder.setTitle("App Disabled");
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// System.exit ends the whole process, not just this activity, so the disabled
					// app cannot be reached through a back stack.
					System.exit(0);
				}

			});
			dialog = builder.create();
			return dialog;

		case APP_UPDATE_NEEDED: 
			builder.setMessage("This app is out of date. Please update it in the Marketplace.");
			builder.setTitle("Update Needed");
			builder.setCancelable(false);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// The store link is built from packageName, which setVersionCodes must already
					// have set; the process exits right after the store is launched.
					intent.setData(Uri.parse("market://details?id=" + packageName));
					Main.this.startActivity(intent);
					dialog.dismiss();
					System.exit(0);
				}
			});
			dialog = builder.create();
			return dialog;

		case DIALOG_INTERNET_ERROR: 
			builder.setTitle("Connection Error");
			builder.setMessage("Please check your network connection and try again.");
			// Both the OK button and a back-press cancel finish the activity, so a connection
			// failure always ends the boot screen rather than retrying.
			builder.setNegativeButton(R.string.error_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Main.this.finish();
				}
			});
			builder.setCancelable(true);

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					Main.this.finish();
				}
			});

			dialog = builder.create();
			return dialog;

		}

		return null;
	}
	
	/**
	 * Resolves a listing-only app into a ListingInfo from the organization endpoint; the result is
	 * kept in the listing field and read in onPostExecute on the UI thread.
	 */
	private class OrganizationRetriever extends AsyncTask<String, Void, String>{

		String url;
		Context context;
		String searchAppId;
		ListingInfo listing;

		/**
		 * The endpoint URL is built once from the base URL and reused for the single POST.
		 */
		OrganizationRetriever(String appId, Context c){
			context = c;
			url = CommonUtilities.getBaseUrl(context) + "api/v1/organization";
			searchAppId = appId;
		}
		@Override
		protected String doInBackground(String...strings) {
			HttpClient httpclient = null;
			try {
				httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				JSONObject object = new JSONObject();
				// The request body is the JSON {"id": appId}, encrypted as a whole and sent as one
				// multipart text field named encrypted_payload.
				object.put("id", searchAppId);
				String encryptedPayload = EncryptionUtility.getInstance(context).encryptData(object.toString());
				MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
				multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addTextBody("encrypted_payload", encryptedPayload);

				httpPost.setEntity(multipartEntity.build());

				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				listing = null;
				if (resEntity != null) {
					// The body is parsed only when the reported length is positive; an unknown
					// length (-1) or an empty body leaves listing null.
					if(resEntity.getContentLength()>0){
						StringBuilder builder = new StringBuilder();
						InputStream  is;
						try {
							is = resEntity.getContent();

							// Lines are joined without separators, which keeps the JSON valid
							// because line breaks between JSON tokens carry no meaning.
							BufferedReader r = new BufferedReader(new InputStreamReader(is), 65728);
							String line;

							while ((line = r.readLine()) != null) {
								builder.append(line);
							}

							JSONObject responseObject = new JSONObject(builder.toString());
							// listing is created only when an organization object is present; a
							// null or missing organization leaves it null, so onPostExecute opens
							// nothing.
							if(responseObject.has("organization") && !responseObject.isNull("organization")) {
								listing = new ListingInfo();
								JSONObject organization = responseObject.getJSONObject("organization");
								if (organization.has("name") && !organization.isNull("name")) {
									listing.setName(organization.getString("name"));
								}
								if (organization.has("description") && !organization.isNull("description")) {
									listing.setDescription(organization.getString("description"));
								}
								// Defaults are filled in where the server sends nothing: the info
								// tab is named "Home" and the listing counts as claimed.
								if (organization.has("listing_home_title") && !organization.isNull("listing_home_title")) {
									listing.setInfoTabName(organization.getString("listing_home_title"));
								} else {
									listing.setInfoTabName("Home");
								}
								if (organization.has("listing_home_icon") && !organization.isNull("listing_home_icon")) {
									listing.setInfoTabIcon(organization.getString("listing_home_icon"));
								}
								if (organization.has("listing_claimed") && !organization.isNull("listing_claimed")) {
									listing.setListingClaimed(organization.getBoolean("listing_claimed"));
								} else {
									listing.setListingClaimed(true);
								}
								if (organization.has("listing_claim_url") && !organization.isNull("listing_claim_url")) {
									listing.setClaimUrl(organization.getString("listing_claim_url"));
								}
								if(organization.has("contact") && !organization.isNull("contact")) {
									JSONObject contact = organization.getJSONObject("contact");
									if (contact.has("phone") && !contact.isNull("phone")) {
										listing.setPhone(contact.getString("phone"));
									}
									if (contact.has("email") && !contact.isNull("email")) {
										listing.setEmail(contact.getString("email"));
									}
								}
								if(organization.has("images") && !organization.isNull("images")) {
									JSONObject images = organization.getJSONObject("images");
									if (images.has("icon-x1024") && !images.isNull("icon-x1024")) {
										listing.setLogo(images.getString("icon-x1024"));
									}
									if (images.has("listing-header") && !images.isNull("listing-header")) {
										listing.setBackground(images.getString("listing-header"));
									}
								}
								// Joins the address lines two ways, with ", " for one line and
								// with newlines for display. For ["A","B","C"] the results are "A,
								// B, C" and "A\nB\nC"; an empty array gives two empty strings.
								if(organization.has("address") && !organization.isNull("address")) {
									JSONObject address = organization.getJSONObject("address");
									if (address.has("display") && !address.isNull("display")) {
										JSONArray addressArray = address.getJSONArray("display");
										String formattedAddress = "";
										String displayAddress = "";
										boolean skipComma = true;
										for (int a = 0; a < addressArray.length(); a++) {
											String addressLine = addressArray.getString(a);
											if(skipComma) {
												skipComma = false;
											} else {
												formattedAddress += ", ";
												displayAddress += "\n";
											}
											formattedAddress += addressLine;
											displayAddress += addressLine;
										}
										listing.setDisplayAddress(displayAddress);
										listing.setFormattedAddress(formattedAddress);
									}
								}
								// Each feature becomes one ListingFeature in array order, and
								// every optional key is copied only when present and non-null.
								if(organization.has("features") && !organization.isNull("features")) {
									JSONArray features = organization.getJSONArray("features");
									ArrayList<ListingFeature> featureList = new ArrayList<ListingFeature>();
									for (int a = 0; a < features.length(); a++) {
										JSONObject feature = (JSONObject) features.get(a);
										ListingFeature appFeature = new ListingFeature();
										if(feature.has("type") && !feature.isNull("type")) {
											appFeature.setFeatureType(feature.getString("type"));
										}
										if(feature.has("title") && !feature.isNull("title")) {
											appFeature.setFeatureTitle(feature.getString("title"));
										}
										if(feature.has("icon_url") && !feature.isNull("icon_url")) {
											appFeature.setFeatureIcon(feature.getString("icon_url"));
										}
										if(feature.has("chat_tag_id") && !feature.isNull("chat_tag_id")) {
											appFeature.setChatTagId(feature.getString("chat_tag_id"));
										}
										if(feature.has("content_only_config") && !feature.isNull("content_only_config")) {
											appFeature.setContentOnlyConfig(feature.getString("content_only_config"));
										}
										// Page URLs keep their array order; an entry missing both
										// title and url still adds an empty Url object.
										if(feature.has("page_urls") && !feature.isNull("page_urls")) {
											ArrayList<Url> featureUrls = new ArrayList<Url>();
											JSONArray pageUrls = feature.getJSONArray("page_urls");
											for (int b = 0; b < pageUrls.length(); b++) {
												JSONObject url = (JSONObject) pageUrls.get(b);
												Url appUrl = new Url();
												if(url.has("title") && !url.isNull("title")) {
													appUrl.setUrlTitle(url.getString("title"));
												}
												if(url.has("url") && !url.isNull("url")) {
													appUrl.setUrlLink(url.getString("url"));
												}
												featureUrls.add(appUrl);
											}
											appFeature.setPageUrls(featureUrls);
										}
										featureList.add(appFeature);
									}
									listing.setFeatures(featureList);
								}
								if(organization.has("colors") && !organization.isNull("colors")) {
									JSONObject colors = organization.getJSONObject("colors");
									if (colors.has("accent_dark") && !colors.isNull("accent_dark")) {
										listing.setAccentColor(colors.getString("accent_dark"));
									}
								}
							}
						} catch (Exception ex) {
							// A parse error partway through is only logged, so any fields already
							// set on listing stay, and onPostExecute still opens a partly filled
							// listing.
							CommonUtilities.logException(context, ex);
						}
						// The entity is consumed even after a parse error, which releases the
						// connection before the client shuts down.
						resEntity.consumeContent();
					}
				}
			} catch (SocketTimeoutException e) {
				// timeouts are ignored
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			} catch (JSONException e) {
				CommonUtilities.logException(context, e);
			} finally {
				// The connection manager is shut down on every exit path, including timeouts, so
				// each task's client is closed after its single request.
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the listing is stored on ApplicationHandler before ListingHomeActivity
			// starts, since that screen takes the current listing from there.
			if(listing != null) {
				ApplicationHandler application = (ApplicationHandler) getApplicationContext();
				application.setCurrentListing(listing);
				Intent i = new Intent(context, ListingHomeActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Main.this.startActivity(i);
				gcmRegistration();
			}
		}
		
	}

	/**
	 * Asks the server graph which app is linked to this device, using the IP, OS, OS version and
	 * UTC offset; the result drives retrieveSetup or, failing that, app search.
	 */
	private class GraphRetriever extends AsyncTask<String, Void, String> {

		String url;
		Context context;
		AppObject linkedApp;

		GraphRetriever(Context c){
			context = c;
			Calendar calendar = new GregorianCalendar();
			TimeZone timeZone = calendar.getTimeZone();
			// Uses the raw offset, which excludes daylight saving, and converts it from
			// milliseconds to minutes with integer division. For example, 19800000 ms becomes
			// 19800 s and then 330 minutes; -18000000 ms becomes -300.
			int mGMTOffset = timeZone.getRawOffset();
			int mGMTOffsetSeconds = mGMTOffset / 1000;
			int mGMTOffsetMinutes = mGMTOffsetSeconds / 60;
			// ipAddress is read here, when the task is constructed, so it must already hold the
			// looked-up address.
			url = CommonUtilities.getBaseUrl(context) + "api/v1/system/graph?" +
					"ip=" + ipAddress + "&os=Android" + "&osv=" + Build.VERSION.RELEASE + "&offset=" + mGMTOffsetMinutes;
		}

		@Override
		protected String doInBackground(String... arg0) {
			InputStream is = null;
			String result = null;
			// The 10000 ms limit applies separately to connecting and to each read.
			int CONNECTION_TIMEOUT = 10000;

			try {
				URL ipUrl = new URL(url);
				URLConnection urlConnection = ipUrl.openConnection();
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				is = new BufferedInputStream(urlConnection.getInputStream());

				try {
					String DEFAULT_ENCODING = "UTF-8";
					// Each line gets its newline back, which does not change the parsed JSON.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					result = sb.toString();
				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				} finally {
					// The stream is closed on both success and read failure; a failure to close
					// falls through to the outer catch and is logged.
					is.close();
				}
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}

			// A null result, from any I/O failure, leaves linkedApp null, which sends the user to
			// app search.
			if(result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("payload") && !jsonObject.isNull("payload")) {
						JSONObject payload = jsonObject.getJSONObject("payload");
						AppObject appObject = new AppObject();
						// app_id, api_key and title are required: a missing one throws
						// JSONException, which is logged and leaves linkedApp null.
						appObject.setAppId(payload.getString("app_id"));
						appObject.setApiKey(payload.getString("api_key"));
						appObject.setAppName(payload.getString("title"));
						if(payload.has("subtitle") && !payload.isNull("subtitle")) {
							appObject.setAppSubtitle(payload.getString("subtitle"));
						}
						if(payload.has("icon") && !payload.isNull("icon")) {
							appObject.setAppImage(payload.getString("icon"));
						}
						// standalone is checked only for presence, then read as an object whose
						// package_name becomes the package id.
						if(payload.has("standalone")) {
							JSONObject standalone = payload.getJSONObject("standalone");
							appObject.setPackageId(standalone.getString("package_name"));
						}
						// listing_only defaults to false here, so a missing or null value sends
						// the app through full setup.
						if(payload.has("listing_only") && !payload.isNull("listing_only")) {
							appObject.setListingOnly(payload.getBoolean("listing_only"));
						} else {
							appObject.setListingOnly(false);
						}
						linkedApp = appObject;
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
			// A linked app is stored on ApplicationHandler before setup, so a later load_app
			// launch can reuse it through getCurrentApp.
			if(linkedApp != null) {
				ApplicationHandler appHandler = (ApplicationHandler) getApplicationContext();
				appHandler.setCurrentApp(linkedApp);
				retrieveSetup(linkedApp);
			} else {
				showAppSearch();
			}
		}

	}

	/**
	 * Looks up this device's public IP as JSON with an "ip" field; the address is written to the
	 * activity's ipAddress field from the background thread.
	 */
	private class IpAddressRetriever extends AsyncTask<String, Void, String> {

		String url;
		Context context;

		IpAddressRetriever(Context c){
			context = c;
			// The lookup endpoint is fixed and takes no parameters from the device.
			url = "https://lookup.example/ip/?json";
		}

		/**
		 * Reads the response with the same timeout and line-joining steps as GraphRetriever; any
		 * I/O or JSON failure leaves ipAddress unchanged.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			InputStream is = null;
			String result = null;
			int CONNECTION_TIMEOUT = 10000;

			try {
				URL ipUrl = new URL(url);
				URLConnection urlConnection = ipUrl.openConnection();
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				is = new BufferedInputStream(urlConnection.getInputStream());

				try {
					String DEFAULT_ENCODING = "UTF-8";
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					result = sb.toString();
				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}

			// A body without a non-null "ip" key leaves ipAddress null, which sends the flow to
			// app search instead of the graph lookup.
			if(result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.has("ip") && !jsonObject.isNull("ip")) {
						ipAddress = jsonObject.getString("ip");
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
			// Branches only on whether an address was obtained, so a failed lookup skips the graph
			// request entirely.
			if(ipAddress != null) {
				checkDeepLinking();
			} else {
				showAppSearch();
			}
		}

	}

	/**
	 * Finds the app matching a given package name through the encrypted setup search and, on a
	 * match, makes it the current app and runs setup.
	 */
	private class AppSearchRetriever extends AsyncTask<String, Void, String>{

		String url;
		String packageName;
		Context context;
		ArrayList<AppObject> searchResults;

		/**
		 * The packageName field shadows the activity's field of the same name; matching in
		 * onPostExecute uses the value passed in here.
		 */
		AppSearchRetriever(String packageName, Context c){
			context = c;
			url = CommonUtilities.getBaseUrl(context) + "api/v1/system/setup";
			this.packageName = packageName;
			searchResults = new ArrayList<AppObject>();
		}
		@Override
		protected String doInBackground(String...strings) {
			HttpClient httpclient = null;
			try {
				httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				JSONObject object = new JSONObject();
				// An empty query paired with the package name asks the server for setups
				// registered to that package.
				object.put("query", "");
				object.put("package_name", packageName);
				String encryptedPayload = EncryptionUtility.getInstance(context).encryptData(object.toString());
				MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
				multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addTextBody("encrypted_payload", encryptedPayload);

				httpPost.setEntity(multipartEntity.build());

				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();

				// The list is reset before parsing, so any failure below leaves an empty list and
				// onPostExecute does nothing.
				searchResults = new ArrayList<>();
				if (resEntity != null) {
					// As in OrganizationRetriever, only a positive content length is read;
					// otherwise no results are kept.
					if(resEntity.getContentLength()>0){
						StringBuilder builder = new StringBuilder();
						InputStream  is;
						try {
							is = resEntity.getContent();

							BufferedReader r = new BufferedReader(new InputStreamReader(is), 65728);
							String line;

							while ((line = r.readLine()) != null) {
								builder.append(line);
							}

							ArrayList<AppObject> results = new ArrayList<AppObject>();

							JSONObject jsonObject = new JSONObject(builder.toString());
							// A response without a "results" key keeps the empty list. A missing
							// app_id, api_key or title in any entry throws, is logged, and
							// discards the whole list, because searchResults is assigned only
							// after the loop.
							if(jsonObject.has("results")){
								JSONArray jsonArray = jsonObject.getJSONArray("results"); 
								for(int i = 0; i < jsonArray.length(); i++){
									JSONObject jsonAppObject = (JSONObject) jsonArray.get(i);
									AppObject appObject = new AppObject();
									appObject.setAppId(jsonAppObject.getString("app_id"));
									appObject.setApiKey(jsonAppObject.getString("api_key"));
									appObject.setAppName(jsonAppObject.getString("title"));
									// org.json's getString returns the text "null" for a JSON
									// null, so that text, in any case, is treated as absent and
									// the field is left unset.
									if(jsonAppObject.has("subtitle") && !jsonAppObject.getString("subtitle").equalsIgnoreCase("null")) {
										appObject.setAppSubtitle(jsonAppObject.getString("subtitle"));
									}
									if(jsonAppObject.has("icon") && !jsonAppObject.getString("icon").equalsIgnoreCase("null")) {
										appObject.setAppImage(jsonAppObject.getString("icon"));
									}
									if(jsonAppObject.has("standalone")) {
										JSONObject standalone = jsonAppObject.getJSONObject("standalone");
										appObject.setPackageId(standalone.getString("package_name"));
									}
									// Unlike GraphRetriever, no default is written here when
									// listing_only is missing or null, so the AppObject keeps its
									// own default.
									if(jsonAppObject.has("listing_only") && !jsonAppObject.isNull("listing_only")) {
										appObject.setListingOnly(jsonAppObject.getBoolean("listing_only"));
									}
									results.add(appObject);
								}
								searchResults = results;
							}
						} catch (Exception ex) {
							CommonUtilities.logException(context, ex);
						}
						resEntity.consumeContent();
					}
				}
			} catch (SocketTimeoutException e) {
				// timeouts are ignored
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			} catch (JSONException e) {
				CommonUtilities.logException(context, e);
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(searchResults != null && searchResults.size() > 0){
				ApplicationHandler application = (ApplicationHandler) getApplication();
				AppObject app = null;
				for(AppObject a : searchResults) {
					// Picks the first result whose package id equals this package, ignoring case;
					// results later in the list with the same id are never used.
					if(a.getPackageId().equalsIgnoreCase(packageName)) {
						app = a;
						break;
					}
				}
				// With no match the boot screen stays as it is, because no fallback is started on
				// this path.
				if(app != null) {
					application.setCurrentApp(app);
					retrieveSetup(app);
				}
			}
		}
	}
}
