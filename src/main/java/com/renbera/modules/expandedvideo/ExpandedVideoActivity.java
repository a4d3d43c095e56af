/*
 * Loads the list of video series for the featured video module and shows it as a tappable grid. It
 * can also skip the grid and open the only series directly. onCreate wires up the grid and the
 * swipe-to-refresh layout, then starts a background retriever on the config URL. The retriever
 * downloads JSON, keeps only series that have videos, and hands the result to videoInfoRetrieved
 * on the UI thread. That method either opens a single series and finishes, or refreshes the grid.
 * VideoFeedSingleton carries the chosen series and player config to SeriesActivity. The timedOut
 * field is shared between the retriever's background and UI steps.
 */
package com.renbera.modules.expandedvideo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;
import com.renbera.modules.videofeed.VideoFeedConfig;
import com.renbera.modules.videofeed.VideoFeedSingleton;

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

/**
 * Displays the featured video series.  If only one is configured from the API, the activity will automatically bump
 * the user to that specific series activity.
 */
public class ExpandedVideoActivity extends A3BannerNotificationActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    public final static String EXPANDED_VIDEO_CONFIG_URL = "com.renbera.modules.expandedvideo.configurl";
    public final static String EXPANDED_VIDEO_REFRESH_URL = "com.renbera.modules.expandedvideo.refreshurl";
    private String refreshUrl;
    private VideoSeriesAdapter gridAdapter;
    private ExpandedVideoInfo videoInfo;
    GridView gridView;
    private boolean timedOut = false;
    private SwipeRefreshLayout refreshLayout;

    private String configTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.expanded_video_activity);
        Bundle extras = getIntent().getExtras();

        // These are the info from the video config.
        videoInfo = new ExpandedVideoInfo();
        // The refresh URL is used only by pull-to-refresh. The first load uses the config URL read
        // further down.
        refreshUrl = extras.getString(EXPANDED_VIDEO_REFRESH_URL);
        configTitle = extras.getString("com.aware3.module.title");

        VideoFeedSingleton.getInstance().setExpandedVideo(true);

        // Set up the refresh view
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.video_swipe_container);
        refreshLayout.setOnRefreshListener(this);

        // Set up the GridView for the series
        gridAdapter = new VideoSeriesAdapter(this, videoInfo);
        // The adapter and the click handler both read the same videoInfo field, so a grid position
        // maps to the same series in each.
        gridView = (GridView) findViewById(R.id.video_series_grid);
        gridView.setAdapter(gridAdapter);

        // When clicking the series, update the singleton and open a new video series activity
        // for that individual series.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoSeries series = videoInfo.getSeriesList().get(position);
                VideoFeedSingleton.getInstance().setVideoSeries(series);

                goToSeriesPage(series);
            }
        });

        ExpandedVideoRetriever retriever = new ExpandedVideoRetriever(extras.getString(EXPANDED_VIDEO_CONFIG_URL));
        retriever.execute();
    }


    private void videoInfoRetrieved(ExpandedVideoInfo retrieved, VideoFeedConfig videoConfig) {
        // Clears the refresh spinner whether this result came from a pull-to-refresh or from the
        // first load.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        // The new info replaces the field the click handler reads, so taps index into the freshly
        // loaded list.
        videoInfo = retrieved;
        VideoFeedSingleton.getInstance().setVideoFeedConfig(videoConfig);

        // With exactly one series the grid is skipped. finish() removes this activity, so going
        // back from the series page does not return to a one-item grid. Zero series takes the else
        // branch and shows an empty grid.
        if (videoInfo.getSeriesList().size() == 1) {
            VideoSeries series = videoInfo.getSeriesList().get(0);
            goToSeriesPage(series);
            finish();
        } else {
            setupPage();
            gridAdapter.updateVideoInfo(retrieved);
        }
    }

    @Override
    public void onRefresh() {
        // Each refresh starts a new retriever on the refresh URL, and its result goes through the
        // same videoInfoRetrieved path as the first load.
        ExpandedVideoRetriever retriever = new ExpandedVideoRetriever(refreshUrl);
        retriever.execute();
    }

    private void setupPage() {
        TextView header = (TextView) findViewById(R.id.feature_title);
        if (header != null) {
            header.setText(configTitle);
        }

        setHeaderImage();
    }

    /**
     * Enter a series page, using the VideoFeedSingleton to contain the current video information
     */
    private void goToSeriesPage(VideoSeries series) {

        VideoFeedSingleton.getInstance().setVideoSeries(series);

        // The series itself travels through the singleton, not through intent extras. Only the
        // optional header image is put on the intent.
        Intent seriesPageIntent = new Intent(context, SeriesActivity.class);

        // The header extra is added only for a non-empty banner. For example, banner "a.jpg" gives
        // the base URL followed by "api/image/a.jpg".
        if(series.getSeriesBanner() != null && !series.getSeriesBanner().equalsIgnoreCase("")){
            String imagePath = CommonUtilities.getBaseUrl(context) + "api/image/" + series.getSeriesBanner();
            seriesPageIntent.putExtra("com.aware3.module.header", imagePath);
        }

        startActivity(seriesPageIntent);
    }

    /**
     * Async Retriever for the video grid
     */
    private class ExpandedVideoRetriever extends AsyncTask<String, Void, String> {
        URL url;
        /**
         * These default to empty objects, so a failed request or parse still hands
         * videoInfoRetrieved a non-null, empty series list.
         */
        ExpandedVideoInfo retrievedVideoInfo = new ExpandedVideoInfo();
        VideoFeedConfig retrievedConfig = new VideoFeedConfig();

        ExpandedVideoRetriever(String configUrl){
            try {
                this.url = new URL(configUrl);
            } catch (MalformedURLException e) {
                CommonUtilities.logException(context, e);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String JSONString = null;
            // Reset on every run, so a timeout from an earlier refresh does not show the dialog
            // again.
            timedOut = false;
            // No usable URL was given
            if (this.url == null) {
                // Returning early still lets onPostExecute run, which delivers the default objects
                // to videoInfoRetrieved.
                return null;
            }
            try{
                int timeoutMillis = 10000;

                URLConnection connection = this.url.openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                try {
                    String DEFAULT_ENCODING = "UTF-8";
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, DEFAULT_ENCODING), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so a newline is re-added after each line.
                        // The text passed to the JSON parser therefore keeps the response's line
                        // breaks.
                        stringBuilder.append(line).append("\n");
                    }
                    JSONString = stringBuilder.toString();

                } catch (IOException e) {
                    CommonUtilities.logException(context, e);
                } finally {
                    // Closes the stream whether reading succeeded or threw.
                    inputStream.close();
                }
            } catch(SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so this catch must come before the
                // general one. Otherwise a timeout would only be logged and the dialog would never
                // appear.
                timedOut = true;
            }
            catch (IOException e) {
                CommonUtilities.logException(context, e);
            }

            if(JSONString != null) {
                JSONObject main;
                try {
                    main = new JSONObject(JSONString);

                    JSONObject results = main.getJSONObject("result");
                    ArrayList<VideoSeries> seriesObjects = new ArrayList<VideoSeries>();

                    if(results != null) {
                        // The expected shape is result.items.seriesList. A missing key throws
                        // JSONException, which is caught below and leaves the default empty info
                        // in place.
                        JSONObject items = results.getJSONObject("items");
                        JSONArray seriesList = items.getJSONArray("seriesList");

                        for(int i=0; i < seriesList.length(); i++) {
                            JSONObject seriesObject = seriesList.getJSONObject(i);

                            VideoSeries series = new VideoSeries();
                            series.populateFromJson(seriesObject);

                            // Series with no videos are dropped. For example, three series where
                            // one is empty leave two in the grid. If only one remains,
                            // videoInfoRetrieved opens it directly.
                            if(series.getVideoList().size() > 0)
                                seriesObjects.add(series);
                        }

                        // The player config is optional. Without it, retrievedConfig stays the
                        // default object.
                        if(items.has("config")){
                            JSONObject playerConfig = items.getJSONObject("config");
                            retrievedConfig.setExternalURIArrayWithJson(playerConfig);
                        }

                        // Assigned only after the whole loop succeeds. A parse error partway
                        // through therefore delivers the default info, not a partial list.
                        retrievedVideoInfo = new ExpandedVideoInfo();
                        retrievedVideoInfo.setSeriesList(seriesObjects);
                    }

                } catch(JSONException e) {
                    CommonUtilities.logException(context, e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The timeout dialog does not stop delivery: videoInfoRetrieved still runs afterwards,
            // with the default info when nothing was parsed.
            if (timedOut) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExpandedVideoActivity.this);
                builder.setMessage("We're having trouble connecting. Please try again later.");
                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }
            videoInfoRetrieved(retrievedVideoInfo, retrievedConfig);
        }
    }
}
