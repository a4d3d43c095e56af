package com.renbera.modules.contentonly;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renbera.cwc_877.R;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ContentOnlyFragment extends Fragment {

    private WebView webView;
    private String htmlString;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_only_fragment, container, false);
        Bundle extras;

        // Fragment arguments win; with none, the hosting activity's intent extras supply the
        // content URL. If both are absent, extras is null and the next line throws.
        if(getArguments() == null){
            extras = getActivity().getIntent().getExtras();
        }else{
            extras = getArguments();
        }

        String configURL = extras.getString(ContentOnlyActivity.CONFIG_CONTENT_URL);
        // The network fetch runs on a background thread; the WebView is found right after, and it
        // is only used once the task finishes.
        ContentOnlyConfigRetriever retriever = new ContentOnlyConfigRetriever(configURL, getContext());
        retriever.execute();
        webView = (WebView) view.findViewById(R.id.about_us_webview);

        return view;
    }

    /**
     * Configures the WebView and loads the downloaded HTML. This is called only from
     * onPostExecute, after webView has been assigned in onCreateView.
     */
    private void setText() {

        // Enable java script execution for embedded js files
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Set these settings for video and other files
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        // Mixed content mode exists only from API 21; earlier versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        /*
        loadDataWithBaseURL allows for the embedded js files to be downloaded and used when
        the webview loads the html string
         */
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", "about:blank");
    }

    /*

     *********** AsyncTasks to Make the API Call and Parsing JSON **************

    */

    /**
     * This class performs an async call to the url that is provided from the Module
     * Configuration. The AsyncTask handles all of the network activities. Once the
     * raw HTML is downloaded onPostExecute makes a call to update the view.
     */
    private class ContentOnlyConfigRetriever extends AsyncTask<String, Void, String> {

        URL url;
        Context context;
        String content;

        /**
         * A malformed or null URL leaves url null, and doInBackground then returns at once, so an
         * empty page is loaded.
         */
        ContentOnlyConfigRetriever(String configURL, Context context) {
            super();
            try {
                this.url = new URL(configURL);
                this.context = context;
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String JSONString = null;
            // No usable URL was given
            if (this.url == null) {
                return null;
            }
            try {
                // The same 10 second limit applies to both connecting and reading, so a stalled
                // server is abandoned after about 10 seconds per phase.
                int timeoutMillis = 10000;

                URLConnection connection = this.url.openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    // Lines are rejoined with newline, so the result matches the body except that
                    // the last line always ends in a newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, DEFAULT_ENCODING), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    JSONString = stringBuilder.toString();
                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                } finally {
                    inputStream.close();
                }

            } catch (SocketTimeoutException e) {
                // timed out
            } catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            // Parsing the JSON from the API and retrieving the "items" field which contains the
            // RAW HTML string that is to be displayed
            if(JSONString != null) {
                try {
                    JSONObject main = new JSONObject(JSONString);
                    JSONObject results = main.getJSONObject("result");
                    // The page HTML lives in result.items; a missing key leaves content null. A
                    // missing "result" object throws JSONException and is logged instead.
                    if (results != null && results.has("items")) {
                        content = results.getString("items");
                    }
                } catch (JSONException e) {
                    CommonUtilities.logException(context, e);
                }
            }
            // The HTML travels through the field content, not the return value, so the result
            // passed to onPostExecute is always null.
            return null;
        }

        // After getting the HTML call setText() to update the page with new HTML
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread. Any failure still reaches setText, which then loads a null
            // HTML string.
            htmlString = content;
            setText();
        }
    }
}
