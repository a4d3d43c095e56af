/*
 * Loads a video feed from the URL in the intent extra and lists the videos by title.
 * VideoFeedRetriever reads the JSON off the main thread into its own list and config. Then, on the
 * main thread, it swaps them into feedItems and feedConfig and refills the adapter. A tap stores
 * the chosen item and the current config in VideoFeedSingleton, marked as not an expanded video,
 * and then starts VideoFeedDisplayActivity.
 */
package com.renbera.modules.videofeed;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.CommonUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the videos of a video feed module by title. A tap shows that video in
 * VideoFeedDisplayActivity, with the feed's player config.
 */
public class VideoFeedActivity extends A3BannerNotificationActivity {
  public static final String VIDEO_FEED_CONFIG_URL = "com.renbera.modules.videofeed.configurl";

  /**
   * Positions match the adapter's rows; both are replaced only in onPostExecute.
   */
  private ArrayList<VideoFeedItem> feedItems = new ArrayList<VideoFeedItem>();
  /**
   * Until a fetch answers, this is a default config, which shows dates.
   */
  private VideoFeedConfig feedConfig = new VideoFeedConfig();
  private ArrayAdapter<String> listAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_feed_activity);
    setTitle();
    setHeaderImage();

    listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
    ListView feedList = (ListView) findViewById(R.id.video_feed_list);
    feedList.setAdapter(listAdapter);
    feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The display intent carries no extras, so the video and its config reach the next screen
        // only through the singleton; it is filled before startActivity.
        VideoFeedSingleton singleton = VideoFeedSingleton.getInstance();
        singleton.setExpandedVideo(false);
        singleton.setVideoFeedConfig(feedConfig);
        singleton.setSelectedVideoFeedItem(feedItems.get(position));
        startActivity(new Intent(context, VideoFeedDisplayActivity.class));
      }
    });

    // A missing extra gives a null URL; the retriever then fetches nothing and the list stays
    // empty.
    new VideoFeedRetriever(getIntent().getStringExtra(VIDEO_FEED_CONFIG_URL)).execute();
  }

  /**
   * Fetches {"result":{"items":[...],"config":{...}}}; a failed fetch lists nothing.
   */
  private class VideoFeedRetriever extends AsyncTask<Void, Void, Void> {
    private final String configUrl;
    /**
     * Filled on the background thread and handed to the activity only in onPostExecute.
     */
    private ArrayList<VideoFeedItem> retrievedItems = new ArrayList<VideoFeedItem>();
    private VideoFeedConfig retrievedConfig = new VideoFeedConfig();

    VideoFeedRetriever(String configUrl) {
      this.configUrl = configUrl;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // With no URL nothing is fetched, and onPostExecute publishes the empty list and the default
      // config.
      if (configUrl == null) {
        return null;
      }
      try {
        URLConnection connection = new URL(configUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line).append("\n");
        }
        reader.close();

        // Expected shape is {"result":{"items":[...],"config":{...}}}; a missing result or items
        // throws JSONException.
        JSONObject result = new JSONObject(stringBuilder.toString()).getJSONObject("result");
        JSONArray videos = result.getJSONArray("items");
        for (int i = 0; i < videos.length(); i++) {
          VideoFeedItem item = new VideoFeedItem();
          // If a later item fails to parse, the items already added stay in retrievedItems and are
          // still listed.
          item.populateFromJson(videos.getJSONObject(i));
          retrievedItems.add(item);
        }
        // config is optional; without it the default config is kept.
        if (result.has("config")) {
          retrievedConfig.setExternalURIArrayWithJson(result.getJSONObject("config"));
        }
      } catch (IOException e) {
        CommonUtilities.logException(context, e);
      } catch (JSONException e) {
        CommonUtilities.logException(context, e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Assigned on the main thread, where the click listener also runs, so a tap sees either the
      // old list or the new one.
      feedItems = retrievedItems;
      feedConfig = retrievedConfig;
      listAdapter.clear();
      for (VideoFeedItem item : feedItems) {
        listAdapter.add(item.getTitle());
      }
    }
  }
}
