/*
 * Builds a series from its JSON object. The title, thumbnail and banner are read with optString
 * and a null fallback, then one VideoItem is added per entry of the videos array, in array order.
 */
package com.renbera.modules.expandedvideo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A series of the expanded video config: its title, grid thumbnail, page banner and videos.
 */
public class VideoSeries {

    private String seriesTitle;
    private String seriesThumbnail;
    private String seriesBanner;
    /**
     * The list starts empty and is never replaced, so a series without a videos array returns an
     * empty list, not null.
     */
    private ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();

    /**
     * Videos are appended to the existing list, so each call needs a fresh VideoSeries.
     */
    public void populateFromJson(JSONObject seriesObject) throws JSONException {
        seriesTitle = seriesObject.optString("series_title", null);
        seriesThumbnail = seriesObject.optString("series_thumbnail", null);
        seriesBanner = seriesObject.optString("series_banner", null);

        JSONArray videos = seriesObject.optJSONArray("videos");
        if (videos != null) {
            for (int i = 0; i < videos.length(); i++) {
                VideoItem video = new VideoItem();
                // getJSONObject throws JSONException when an entry is not an object, and the
                // videos read before it stay in the list.
                video.populateFromJson(videos.getJSONObject(i));
                videoList.add(video);
            }
        }
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public String getSeriesThumbnail() {
        return seriesThumbnail;
    }

    public String getSeriesBanner() {
        return seriesBanner;
    }

    public ArrayList<VideoItem> getVideoList() {
        return videoList;
    }
}
