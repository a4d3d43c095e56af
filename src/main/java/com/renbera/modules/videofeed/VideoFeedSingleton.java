/*
 * A process-wide holder shared by the screens that pick a video and the screen that shows it. A
 * caller sets expandedVideo and then either the series and expanded item, or the feed item and its
 * config. The other source's fields are not cleared, so the flag decides which set applies. Only
 * getInstance is synchronized; the getters and setters are not.
 */
package com.renbera.modules.videofeed;

import com.renbera.modules.expandedvideo.VideoItem;
import com.renbera.modules.expandedvideo.VideoSeries;

/**
 * Holds the video the display screen shows, and where it came from: an expanded video series
 * (expandedVideo true) or a video feed.
 */
public class VideoFeedSingleton {
  /**
   * Created lazily on the first getInstance call and kept for the life of the process.
   */
  private static VideoFeedSingleton instance;

  /**
   * false means the selection came from a video feed; VideoFeedActivity sets it that way before
   * storing its item.
   */
  private boolean expandedVideo = false;
  private VideoSeries videoSeries;
  private VideoItem expandedVideoItem;
  private VideoFeedItem selectedVideoFeedItem;
  /**
   * Starts as a default config so the getter returns non-null until it is replaced.
   */
  private VideoFeedConfig videoFeedConfig = new VideoFeedConfig();

  /**
   * synchronized so that two threads calling at once cannot each create an instance.
   */
  public static synchronized VideoFeedSingleton getInstance() {
    if (instance == null) {
      instance = new VideoFeedSingleton();
    }
    return instance;
  }

  public boolean getExpandedVideo() {
    return expandedVideo;
  }

  public void setExpandedVideo(boolean expandedVideo) {
    this.expandedVideo = expandedVideo;
  }

  public VideoSeries getVideoSeries() {
    return videoSeries;
  }

  public void setVideoSeries(VideoSeries videoSeries) {
    this.videoSeries = videoSeries;
  }

  public VideoItem getExpandedVideoItem() {
    return expandedVideoItem;
  }

  public void setExpandedVideoItem(VideoItem expandedVideoItem) {
    this.expandedVideoItem = expandedVideoItem;
  }

  public VideoFeedItem getSelectedVideoFeedItem() {
    return selectedVideoFeedItem;
  }

  public void setSelectedVideoFeedItem(VideoFeedItem selectedVideoFeedItem) {
    this.selectedVideoFeedItem = selectedVideoFeedItem;
  }

  public VideoFeedConfig getVideoFeedConfig() {
    return videoFeedConfig;
  }

  public void setVideoFeedConfig(VideoFeedConfig videoFeedConfig) {
    this.videoFeedConfig = videoFeedConfig;
  }
}
