/*
 * Shows one video with its title, optional subtitle, optional description and a share button.
 * onCreate reads the data from the shared VideoFeedSingleton, taking either the expanded video
 * item or the selected feed item depending on the singleton's flag, and copies it into fields.
 * configureViewDetails then fills the views from those fields, and the web view gets a chrome
 * client that swaps between the normal and full-screen layouts and changes window flags to match.
 * onPause and onBackPressed depend on the webView and webChromeClient that onCreate sets up.
 */
package com.renbera.modules.videofeed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.configuration.HomeInfo;
import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.modules.expandedvideo.VideoItem;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class VideoFeedDisplayActivity extends A3BannerNotificationActivity {
  /**
   * Stays null when the item has no embed HTML; in that case nothing is loaded into the web view.
   */
  private String embedHtml;
  /**
   * These defaults can be replaced by null values from the item, so configureViewDetails treats
   * null and empty text the same way.
   */
  private String videoProvider = "";
  private String videoName = "";
  private String videoSubtitle = "";
  private String videoDescription = "";
  private String shareUrl = "";
  private VideoFeedItem videoFeedItem;
  private VideoFeedSingleton videoFeedSingleton = VideoFeedSingleton.getInstance();
  private VideoEnabledWebView webView;
  private VideoItem expandedVideoItem;
  private VideoEnabledWebChromeClient webChromeClient;


  @Override
  protected void onPause() {
    super.onPause();

    // Runs the script call player.pauseVideo() in the loaded page, so playback stops when the
    // activity leaves the foreground; this needs a global player object in the embed HTML.
    if (videoProvider != null && videoProvider.equals("youtube") && webView != null) {
      webView.loadUrl("javascript:player.pauseVideo()");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The singleton flag decides the source: the expanded video item, or the item picked in the
    // feed.
    if (videoFeedSingleton.getExpandedVideo()) {
      expandedVideoItem = videoFeedSingleton.getExpandedVideoItem();

      embedHtml = expandedVideoItem.getEmbedHtml();
      videoProvider = expandedVideoItem.getVideoProvider();
      videoName = expandedVideoItem.getVideoTitle();
      videoSubtitle = expandedVideoItem.getVideoSubtitle();
      videoDescription = expandedVideoItem.getVideoDescription();
      shareUrl = expandedVideoItem.getShareUrl();
    } else {
      videoFeedItem = videoFeedSingleton.getSelectedVideoFeedItem();

      embedHtml = videoFeedItem.getEmbedHtml();
      videoProvider = videoFeedItem.getProvider();
      videoName = videoFeedItem.getTitle();

      // When the feed config hides dates, videoSubtitle stays empty, so configureViewDetails hides
      // the subtitle view; otherwise the created date is formatted as two-digit month, two-digit
      // day and four-digit year.
      if (!videoFeedSingleton.getVideoFeedConfig().isHideDates()) {
        videoSubtitle = videoFeedItem.getCreatedDate().toString("MM/dd/yyyy");
      }

      videoDescription = videoFeedItem.getVideoDescription();
      shareUrl = videoFeedItem.getShareUrl();
    }

    // Must come before any findViewById call and before configureViewDetails, which look up views
    // in this layout.
    setContentView(R.layout.activity_video_feed_display);

    webView = (VideoEnabledWebView) findViewById(R.id.webView);
    configureViewDetails();

    View nonVideoLayout = findViewById(R.id.nonVideoLayout);
    ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
    //noinspection all
    View loadingView = getLayoutInflater().inflate(R.layout.video_loading_progress, null);
    // The client is given the normal layout, the full-screen video container, a loading view and
    // the web view, and switches between them when a video enters or leaves full screen; the empty
    // onProgressChanged ignores page progress.
    webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
    {
      @Override
      public void onProgressChanged(WebView view, int progress) {
      }
    };
    webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
      @Override
      public void toggledFullscreen(boolean fullscreen) {
        if (fullscreen) {
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          // OR-ing sets the full-screen and keep-screen-on bits, and setAttributes applies them to
          // the window.
          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
          attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (android.os.Build.VERSION.SDK_INT >= 14) {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
          }
        } else {
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          // AND with the complement clears only those two bits and leaves any other window flags
          // as they were.
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (android.os.Build.VERSION.SDK_INT >= 14) {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
          }
        }

      }
    });
    webView.setWebChromeClient(webChromeClient);

    if (embedHtml != null) {
      webView.loadDataWithBaseURL(null, embedHtml, "text/html", "utf-8", null);
    }
  }

  @Override
  public void onBackPressed() {
    // Back is offered first to the chrome client; it returns false when it did not use the press.
    // Web history is tried next, and only then does the activity close.
    if (webChromeClient != null) {
      if (!webChromeClient.onBackPressed()) {
        if (webView.canGoBack()) {
          webView.goBack();
        } else {
          // Standard back button implementation (for example this could close the app)
          super.onBackPressed();
          finish();
        }
      }
    } else {
      super.onBackPressed();
      finish();
    }
  }

  public void configureViewDetails() {
    TextView titleTextView = (TextView) findViewById(R.id.video_display_item_title);
    titleTextView.setText(videoName);

    TextView dateTextView = (TextView) findViewById(R.id.video_display_item_subtitle);

    // equalsIgnoreCase("") is true only for the empty string, so the view is hidden for a null or
    // empty subtitle.
    if (videoSubtitle == null || videoSubtitle.equalsIgnoreCase("")) {
      dateTextView.setVisibility(View.GONE);
    } else {
      dateTextView.setText(videoSubtitle);
    }

    TextView videoDescriptionTextView = (TextView) findViewById(R.id.video_display_item_description);
    RelativeLayout videoDescriptionContainer = (RelativeLayout) findViewById(R.id.video_display_description_container);
    if (videoDescription == null || videoDescription.equalsIgnoreCase("")) {
      videoDescriptionContainer.setVisibility(View.GONE);
    } else {
      videoDescriptionContainer.setVisibility(View.VISIBLE);
      videoDescriptionTextView.setText(videoDescription);
    }

    HomeInfo info = ConfigurationManager.getInstance(this).getHomeInfo();

    LinearLayout button = (LinearLayout) findViewById(R.id.video_display_share_video);
    // The accent color from HomeInfo replaces the default unless it is null or equals the gray
    // value excluded here; Color.parseColor throws IllegalArgumentException on a string it cannot
    // parse.
    String colorStr = "#007AFF";
    if (info.getDark_accent_color() != null && !info.getDark_accent_color().equalsIgnoreCase("#9b9b9b")) {
      colorStr = info.getDark_accent_color();
    }
    int color = Color.parseColor(colorStr);
    Drawable drawable = button.getBackground();
    // Wrapping and then mutating the background gives this button its own drawable state, so the
    // tint does not spread to other users of the same drawable resource.
    drawable = DrawableCompat.wrap(drawable);
    //noinspection all
    DrawableCompat.setTint(drawable.mutate(), color);
    button.setBackground(drawable);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Sends shareUrl as plain text through ACTION_SEND and opens whichever app handles it; the
        // current shareUrl field is read when the button is tapped.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
      }
    });
  }
}
