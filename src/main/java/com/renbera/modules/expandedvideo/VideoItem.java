/*
 * Reads one video's seven string fields from its JSON object and exposes them read-only.
 * populateFromJson is the only writer, so every getter returns null until it has run.
 */
package com.renbera.modules.expandedvideo;

import org.json.JSONObject;

/**
 * One video of a series, as the expanded video config lists it.
 */
public class VideoItem {

    private String videoTitle;
    private String videoSubtitle;
    private String videoThumbnail;
    private String embedHtml;
    private String videoProvider;
    private String videoDescription;
    private String shareUrl;

    /**
     * Each call overwrites all seven fields, and a key the new object lacks sets its field back to
     * null.
     */
    public void populateFromJson(JSONObject videoObject) {
        // A missing key gives null rather than an empty string, so callers must check for null,
        // and a number is turned into its text form.
        videoTitle = videoObject.optString("video_title", null);
        videoSubtitle = videoObject.optString("video_subtitle", null);
        videoThumbnail = videoObject.optString("video_thumbnail", null);
        embedHtml = videoObject.optString("embed_html", null);
        videoProvider = videoObject.optString("video_provider", null);
        videoDescription = videoObject.optString("video_description", null);
        shareUrl = videoObject.optString("share_url", null);
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoSubtitle() {
        return videoSubtitle;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public String getEmbedHtml() {
        return embedHtml;
    }

    public String getVideoProvider() {
        return videoProvider;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
