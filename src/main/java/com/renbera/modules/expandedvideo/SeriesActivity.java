/*
 * Shows the videos of the series stored in VideoFeedSingleton, under the series title. It relies
 * on that series having been stored before the activity starts. Tapping a row stores the chosen
 * VideoItem in the singleton and opens VideoFeedDisplayActivity with no extras, so that screen
 * reads the video from the singleton.
 */
package com.renbera.modules.expandedvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.modules.videofeed.VideoFeedDisplayActivity;
import com.renbera.modules.videofeed.VideoFeedSingleton;

public class SeriesActivity extends A3BannerNotificationActivity {

    public static final String SERIES_OBJECT = "com.renbera.modules.expandedvideo.series.seriesobject";
    public static final String PLAYER_CONFIG_OBJECT = "com.renbera.modules.expandedvideo.series.videoplayerconfig";
    private VideoSeries series;
    private VideoListingAdapter listingAdapter;
    private ListView seriesVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expanded_video_series_activity);

        series = VideoFeedSingleton.getInstance().getVideoSeries();

        // Kept as a final local so the anonymous click listener can start an activity. Inside the
        // listener, this refers to the listener, not the activity.
        final Context context = this;

        TextView header = (TextView) findViewById(R.id.feature_title);
        if (header != null)
            header.setText(series.getSeriesTitle());

        setHeaderImage();

        // Setup list adapter
        listingAdapter = new VideoListingAdapter(this, series);
        seriesVideos = (ListView) findViewById(R.id.video_series_list);
        seriesVideos.setAdapter(listingAdapter);

        // Setup on item clicks
        seriesVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same series video list the adapter draws from, so each
                // row maps to the video it shows.
                VideoItem video = series.getVideoList().get(position);
                VideoFeedSingleton.getInstance().setExpandedVideoItem(video);

                Intent detailsPage = new Intent(context, VideoFeedDisplayActivity.class);
                startActivity(detailsPage);
            }
        });
    }
}
