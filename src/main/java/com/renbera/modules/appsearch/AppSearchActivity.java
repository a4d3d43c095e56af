/*
 * Lets the user find an app by typing, by location, or both, and then launches it. Typing two or
 * more characters schedules a search 500 ms later on a Timer, replacing any pending one; the
 * chosen AppSearchRetriever posts an encrypted JSON query to the server, parses the results into
 * AppObjects and, in onPostExecute, hands them to the adapter. The adapter reads the activity's
 * resultsFound flag to show either the result rows or a single no-results row. Tapping a row
 * stores the app in ApplicationHandler, starts Main and finishes this screen. onCreate also clears
 * any previously loaded app, and onResume refreshes the location used by the near-me button and
 * query searches.
 */
package com.renbera.modules.appsearch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.Main;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.EncryptionUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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

public class AppSearchActivity extends Activity
{
    private VideoView videoBackground;
    /**
     * Shared by the adapter and the retriever: true shows one row per result, even zero rows,
     * while false shows exactly one no-results row. It starts true so the empty list shows
     * nothing.
     */
    Boolean resultsFound;
    RecyclerView resultsList;
    private AppSearchResultListAdapter adapter;
    ArrayList<AppObject> appList;
    EditText searchField;
    ActivityMonitor activityMonitor;
    /**
     * Read only in onResume; while null, the near-me button does nothing and typed searches are
     * sent without coordinates.
     */
    private Location currentLocation;
    /**
     * Holds just the most recent scheduled search, so each keystroke can cancel the one before.
     */
    Timer searchTimer;
    TextView nearMeButton;
    private final static int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_search_activity);
        resultsFound = true;

		TextView welcomeText = (TextView) findViewById(R.id.app_search_welcome_subtext);
		ImageView umcLogo = (ImageView) findViewById(R.id.umc_logo);

		// The case-insensitive package name check shows the extra welcome text and logo only for
		// that one package; every other package hides both.
		if(getPackageName().equalsIgnoreCase("com.aware3.universal.church.umc")){
			welcomeText.setVisibility(View.VISIBLE);
			welcomeText.setText(R.string.welcome_umc_subtext);
			umcLogo.setVisibility(View.VISIBLE);
		}
		else {
			welcomeText.setVisibility(View.GONE);
			umcLogo.setVisibility(View.GONE);
		}

        searchField = (EditText) findViewById(R.id.app_search_field);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Captured as final so the timer task searches the text as it was at this edit,
                // even if the field changes before the task runs.
                final String searchValue = s.toString();

                // Two characters is the threshold: "a" clears the results, while "ab" schedules a
                // search.
                if (s.toString().length() >= 2) {
                    // Queue remote calls for specified amount of time (500 milliseconds) before searching remote server.
                    if (searchTimer != null) {
                        // Cancelling drops the pending task, so typing "c", "ch", "chu" quickly
                        // sends only one request, for "chu", 500 ms after the last keystroke.
                        searchTimer.cancel();
                    }

                    // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule
                    // again.
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, and currentLocation is checked when
                            // the task fires, not when it was scheduled.
                            if(currentLocation != null) {
                                // Search by query near the device's last known location
                                searchByQueryAndLocation(searchValue);
                            } else {
                                performSearch(searchValue);
                            }
                        }
                    }, 500);
                } else {
                    // A search still pending from a longer query would refill the list.
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }
                    // Setting this back to true makes getItemCount return 0 for the empty list, so
                    // no "no results" row stays behind.
                    resultsFound = true;
                    // Set adapter to no list items to clear out the current results
                    appList = new ArrayList<>();
                    adapter.searchResults = appList;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        resultsList = (RecyclerView) findViewById(R.id.app_search_results);
        resultsList.setClickable(true);

        appList = new ArrayList<AppObject>();

        // A grid with one span lays the results out as a single column.
        resultsList.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new AppSearchResultListAdapter(this, appList);
        resultsList.setAdapter(adapter);

        // This touch listener is being used to dismiss the soft keyboard
        // when the user starts interacting with the list view.
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false leaves the touch to the list, so scrolling still works after the
                // keyboard is hidden.
                return false;
            }
        });

        //Updating location to perform search nearby functionality.
        activityMonitor = new ActivityMonitor(getApplicationContext());

        nearMeButton = (TextView) findViewById(R.id.app_search_nearby_button);
        nearMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only works once onResume has obtained a location.
                if(currentLocation != null) {
                    searchByLocation();
                }
            }
        });

        // Get application handler to reset any existing app launching state
        ApplicationHandler applicationHandler = (ApplicationHandler) getApplicationContext();
        applicationHandler.setActiveModuleId("");

        // Only when an app was loaded earlier: its push registration is removed and the app,
        // listing, profile and unread flags are cleared, so the next app starts from a blank
        // state.
        if(applicationHandler.getCurrentApp() != null) {
            applicationHandler.gcmUnregistration(applicationHandler.getCurrentApp());
            applicationHandler.setCurrentApp(null);
            applicationHandler.setCurrentListing(null);
            applicationHandler.setProfile(null);
            applicationHandler.setProfileRetrieved(false);
            applicationHandler.setHasUnreadNotifications(false);
            // Reset home info
            ConfigurationManager.getInstance(this).setHomeInfo(null);
        }

        //Setup video background
        videoBackground = (VideoView) findViewById(R.id.app_search_video_background);
        // The android.resource scheme with the package name and raw resource id points the
        // VideoView at a video bundled in the app.
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.a3_mobile_video_burst);
        videoBackground.setVideoURI(videoUri);
        // Restarting on completion makes the background video loop.
        videoBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoBackground.start();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        //Resume video background animation
        videoBackground.resume();

        // Reset foregrounded elements
        searchField.bringToFront();
        resultsList.bringToFront();
        nearMeButton.bringToFront();

        // Get last known location
        currentLocation = activityMonitor.getLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here keeps a pending search from firing after the screen is gone.
        videoBackground.stopPlayback();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoBackground.pause();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The video starts here and on each permission result; onPause pauses it and onResume
        // resumes it.
        videoBackground.start();

        // If location permissions are not granted,
        // request permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            // The answer comes back in onRequestPermissionsResult under this request code; the
            // location itself is read only in onResume.
            ActivityCompat.requestPermissions(this, perms, MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Neither the request code nor the grant result is checked; this method only restarts the
        // video.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Restart the video once the user has granted or denied location permission.
        videoBackground.start();
    }

    /**
     * Query only: no coordinates, and not a location search, so the keyboard stays up when results
     * arrive.
     */
    private void performSearch(String searchVal) {
        AppSearchRetriever requestObject = new AppSearchRetriever(searchVal, null, null, false, this);
        requestObject.execute();
    }

    /**
     * Coordinates only, with a null query; for example a latitude of 40.5 becomes the string
     * "40.5". It is flagged as a location search, so the keyboard is hidden once results arrive.
     */
    private void searchByLocation() {
        String latitude = ((Double) currentLocation.getLatitude()).toString();
        String longitude = ((Double) currentLocation.getLongitude()).toString();
        AppSearchRetriever requestObject = new AppSearchRetriever(null, latitude, longitude, true, this);
        requestObject.execute();
    }

    /**
     * Both the query and the coordinates are sent; it is not flagged as a location search, so the
     * keyboard stays up for further typing.
     */
    private void searchByQueryAndLocation(String searchVal) {
        String latitude = ((Double) currentLocation.getLatitude()).toString();
        String longitude = ((Double) currentLocation.getLongitude()).toString();
        AppSearchRetriever requestObject = new AppSearchRetriever(searchVal, latitude, longitude, false, this);
        requestObject.execute();
    }

    /**
     * Clearing focus after hiding the keyboard keeps the search field from bringing it straight
     * back.
     */
    private void hideKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Serves either the result rows or a single no-results row, depending on the activity's
     * resultsFound flag. Its list reference is replaced wholesale by the text watcher, the
     * retriever and the row click handler, each followed by notifyDataSetChanged.
     */
    private class AppSearchResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        ArrayList<AppObject> searchResults;
        Context context;
        /**
         * Once a row is tapped this stays true and every bound row shows "Loading..."; the
         * activity finishes right after.
         */
        Boolean isLoading;

        AppSearchResultListAdapter(Context context, ArrayList<AppObject> items)
        {
            searchResults = items;
            this.context = context;
            this.isLoading = false;
        }
        @Override
        public int getItemViewType(int position) {
            int resultsViewType;

            // The type comes from the activity-wide flag, not the position, so all rows in a given
            // state share one type: 0 for results, 1 for no results.
            if (resultsFound) {
                resultsViewType = 0;
            } else {
                resultsViewType = 1;
            }

            return resultsViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;

            // getItemViewType only returns 0 or 1, so one of the two cases always replaces this
            // null.
            RecyclerView.ViewHolder viewHolder = null;

            switch (viewType) {

                case 0:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.
                            app_search_result_row, null);
                    viewHolder = new CustomViewHolder(v);
                    break;

                case 1:
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_search_no_result_row,
                            null);
                    viewHolder = new NoResultsViewHolder(v);
                    break;

            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Only result rows need binding; the no-results row is static.
            switch (holder.getItemViewType()) {
                case 0:

                    CustomViewHolder cvh = (CustomViewHolder)holder;

                    final AppObject app = searchResults.get(position);

                    cvh.title.setText(app.getAppName());

                    //The following block of code uses the image loader library to set the app icon.
                    if (app.getAppImage() != null) {
                        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisc(true)
                                .showImageOnLoading(null)                                               // resource or drawable
                                .build();
                        imageLoader.displayImage(app.getAppImage(), cvh.appIcon, options);
                    } else {
                        // A recycled row drops the icon of the app it showed before.
                        CommonUtilities.getImageLoader(context).cancelDisplayTask(cvh.appIcon);
                        cvh.appIcon.setImageDrawable(null);
                    }

                    if (isLoading) {
                        cvh.subtitle.setVisibility(View.VISIBLE);
                        cvh.subtitle.setText("Loading...");
                    } else {
                        if (app.getAppSubtitle() != null) {
                            cvh.subtitle.setVisibility(View.VISIBLE);
                            cvh.subtitle.setText(app.getAppSubtitle());
                        } else {
                            cvh.subtitle.setVisibility(View.GONE);
                        }

                        if (app.getDistance() != null) {
                            cvh.distance.setVisibility(View.VISIBLE);
                            cvh.distance.setText(app.getDistance());
                        } else {
                            cvh.distance.setVisibility(View.GONE);
                        }
                    }

                    // A new listener is bound each time, capturing the app shown at this position.
                    cvh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Show 'Loading...' message and disable the ability to tap into different search results
                            isLoading = true;
                            ArrayList<AppObject> loadingResult = new ArrayList<>();
                            loadingResult.add(app);
                            searchResults = loadingResult;
                            adapter.notifyDataSetChanged();
                            resultsList.setClickable(false);
                            searchField.setEnabled(false);

                            hideKeyboard();
                            //store app to application wide instance.
                            ApplicationHandler applicationHandler = (ApplicationHandler)context.getApplicationContext();
                            // The chosen app is stored on the application object before Main
                            // starts, so it is already set when Main runs with load_app true.
                            applicationHandler.setCurrentApp(app);

                            //Launch app main menu with app specific information.
                            Intent intent = new Intent(context, Main.class);
                            // CLEAR_TOP removes activities above an existing Main in the task, and
                            // finish() below takes this search screen off the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("load_app", true);
                            startActivity(intent);
                            finish();
                        }
                    });

                    break;
            }
        }

        @Override
        public int getItemCount() {

            // For example, with resultsFound true and 3 apps there are 3 rows; with resultsFound
            // false there is 1 row, whatever the list holds.
            int count = (resultsFound) ? searchResults.size() : 1;
            return count;
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            TextView title;
            TextView subtitle;
            TextView distance;

            CustomViewHolder(View view) {
                super(view);
                this.appIcon = (ImageView) view.findViewById(R.id.app_search_app_icon);
                this.title = (TextView) view.findViewById(R.id.app_search_title);
                this.subtitle = (TextView) view.findViewById(R.id.app_search_subtitle);
                this.distance = (TextView) view.findViewById(R.id.app_search_distance);
            }
        }

        class NoResultsViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView subtitle;

            NoResultsViewHolder(View view){
                super(view);
                this.title = (TextView) view.findViewById(R.id.search_no_results_text);
                this.subtitle = (TextView) view.findViewById(R.id.search_no_results_subtext);
            }
        }
    }

    /**
     * Runs one search request. The execute() params and the String result are unused; parsed apps
     * go into the searchResults field, which onPostExecute passes to the adapter.
     */
    private class AppSearchRetriever extends AsyncTask<String, Void, String>
    {
        /**
         * Starts empty, so if anything throws before the response is parsed, onPostExecute still
         * gets an empty list and shows the no-results row.
         */
        ArrayList<AppObject> searchResults = new ArrayList<>();
        String url;
        String searchVal;
        String latitude;
        String longitude;
        Boolean isLocationSearch;
        Context context;

        AppSearchRetriever(String searchValue, String latitude, String longitude, boolean isLocationSearch, Context context) {
            this.context = context;
            url = CommonUtilities.getBaseUrl(context) + "api/v1/system/setup";
            this.searchVal = searchValue;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isLocationSearch = isLocationSearch;
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpclient = null;
            try
            {
                httpclient = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);

                JSONObject unencryptedPayload = new JSONObject();

                // Coordinates are sent only when both are present.
                if (latitude != null && longitude != null) {
                    unencryptedPayload.put("lat", latitude);
                    unencryptedPayload.put("lng", longitude);
                }

                // For the near-me search searchVal is null, and org.json's put with a null value
                // leaves the "query" key out instead of storing null.
                unencryptedPayload.put("query", this.searchVal);

                String packageName = context.getPackageName();
                unencryptedPayload.put("package_name", packageName);

                // Encrypt data payload in a JSON object.
                String encryptedPayload = EncryptionUtility.getInstance(context).encryptData(unencryptedPayload.toString());

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("encrypted_payload", encryptedPayload);
                HttpEntity postParams = builder.build();
                post.setEntity(postParams);

                BufferedReader reader;

                HttpResponse resp = httpclient.execute(post);
                HttpEntity entity = resp.getEntity();

                searchResults = new ArrayList<>();

                // A body of length 0, or of unknown length (reported as negative), is not read, so
                // the results stay empty.
                if (entity != null && entity.getContentLength() > 0)
                {
                    // Read the response.
                    StringBuilder sb = new StringBuilder();
                    try {
                        reader = new BufferedReader(new InputStreamReader(
                                entity.getContent()), 65728);

                        String next;
                        // readLine strips line breaks; joining the lines still yields valid JSON.
                        while ((next = reader.readLine()) != null) {
                            sb.append(next);
                        }

                        // Parsed into a separate list and assigned only after the loop, so one bad
                        // entry discards the whole batch instead of leaving partial results.
                        ArrayList<AppObject> fetchedApps = new ArrayList<>();

                        JSONObject programObject = new JSONObject(sb.toString());
                        // A response without "results" leaves the list empty.
                        if (programObject.has("results")) {
                            JSONArray appsArray = programObject.getJSONArray("results");

                            for (int jsonCounter = 0; jsonCounter < appsArray.length(); jsonCounter++) {
                                JSONObject innerJSON = (JSONObject) appsArray.get(jsonCounter);

                                AppObject tempObj = new AppObject();
                                // app_id, api_key and title are required: getString throws on a
                                // missing key, the catch below logs it, and none of the results
                                // are kept.
                                tempObj.setAppId(innerJSON.getString("app_id"));
                                tempObj.setApiKey(innerJSON.getString("api_key"));
                                tempObj.setAppName(innerJSON.getString("title"));

                                //Parsing subtitle value
                                if (innerJSON.has("subtitle") && !innerJSON.getString("subtitle").equalsIgnoreCase("null")) {
                                    tempObj.setAppSubtitle(innerJSON.getString("subtitle"));
                                }

                                //Parsing icon value
                                if (innerJSON.has("icon") && !innerJSON.getString("icon").equalsIgnoreCase("null")) {
                                    tempObj.setAppImage(innerJSON.getString("icon"));
                                }

                                if (innerJSON.has("standalone")) {
                                    JSONObject bundleValues = innerJSON.getJSONObject("standalone");
                                    // When "standalone" is present its package_name is required,
                                    // with the same all-or-nothing failure as the required fields
                                    // above.
                                    tempObj.setPackageId(bundleValues.getString("package_name"));
                                }

                                //Check if the distance value exists, if it does, store the distance
                                if (innerJSON.has("distance") && !innerJSON.isNull("distance")) {
                                    tempObj.setDistance(innerJSON.getString("distance"));
                                }

                                // Check if the listing only value exists, if it does, store value in object
                                if (innerJSON.has("listing_only") && !innerJSON.isNull("listing_only")) {
                                    // listing_only defaults to false when missing or null; a value
                                    // that is not boolean throws and drops the batch.
                                    tempObj.setListingOnly(innerJSON.getBoolean("listing_only"));
                                } else {
                                    tempObj.setListingOnly(false);
                                }

                                fetchedApps.add(tempObj);
                            }

                            searchResults = fetchedApps;
                        }
                    } catch (Exception e) {
                        // Parse errors are logged here and do not stop the entity from being
                        // consumed just after.
                        CommonUtilities.logException(context, e);
                    }

                    // Release connection
                    entity.consumeContent();
                }
            }
            catch (SocketTimeoutException ste)
            {
                // Timed out; results stay empty.
            }
            catch (IOException ioex)
            {
                CommonUtilities.logException(context, ioex);
            }
            catch (JSONException jSONException)
            {
                CommonUtilities.logException(context, jSONException);
            }
            finally
            {
                if (httpclient != null) {
                    // Runs on every path, including timeouts and parse failures, so the client's
                    // connections are always closed.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Check if we need to show the message that no results were returned.
            resultsFound = (searchResults.size() > 0);
            adapter.searchResults = searchResults;
            adapter.notifyDataSetChanged();

            // Only the near-me search hides the keyboard; typed searches keep it up so the user
            // can go on typing.
            if (isLocationSearch) {
                hideKeyboard();
            }
        }
    }
}
