/*
 * Holds the fields of one feed video, filled by populateFromJson from a JSON object. Absent text
 * fields stay null, and the created time is parsed with Joda-Time.
 */
package com.renbera.modules.videofeed;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * One video of a video feed. The created date is read as "yyyy-MM-dd'T'HH:mm:ss"; a missing or
 * unreadable one stays null.
 */
public class VideoFeedItem {
  private String title;
  private String provider;
  private String embedHtml;
  private DateTime createdDate;
  private String videoDescription;
  private String shareUrl;

  public void populateFromJson(JSONObject itemObject) {
    // Passing null as the fallback makes an absent key give null rather than "".
    title = itemObject.optString("title", null);
    provider = itemObject.optString("provider", null);
    embedHtml = itemObject.optString("embed_html", null);
    videoDescription = itemObject.optString("video_description", null);
    shareUrl = itemObject.optString("share_url", null);

    String created = itemObject.optString("created", null);
    // createdDate is assigned only when "created" is present, so a fresh item without it stays
    // null.
    if (created != null) {
      try {
        // The pattern has no zone, so the time is read in the default time zone; text with a zone
        // suffix or fractional seconds does not match, which raises IllegalArgumentException and
        // leaves null.
        createdDate = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").parseDateTime(created);
      } catch (IllegalArgumentException e) {
        createdDate = null;
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public String getProvider() {
    return provider;
  }

  public String getEmbedHtml() {
    return embedHtml;
  }

  public DateTime getCreatedDate() {
    return createdDate;
  }

  public String getVideoDescription() {
    return videoDescription;
  }

  public String getShareUrl() {
    return shareUrl;
  }
}
