/*
 * Walks the video module from the series grid through one series to a single video's display
 * screen. Each next screen is opened from the intent captured from the previous one, since
 * Robolectric records started activities without launching them. A second test checks that when
 * the configuration has only one series, the grid skips itself and opens that series.
 */
package com.renbera.modules.expandedvideo;

import static com.renbera.modules.ModuleTestSupport.moduleIntent;
import static com.renbera.modules.ModuleTestSupport.nextStarted;
import static com.renbera.modules.ModuleTestSupport.open;
import static com.renbera.modules.ModuleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.modules.videofeed.VideoFeedDisplayActivity;
import com.renbera.modules.videofeed.VideoFeedSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandedVideoTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void seriesGridToSeriesToVideoDisplay() throws Exception {
        ExpandedVideoActivity grid = open(ExpandedVideoActivity.class, moduleIntent("m10"));
        final GridView gridView = grid.findViewById(R.id.video_series_grid);
        // Waits for the series fetch to fill the grid before counting.
        waitFor(() -> gridView.getCount() > 0);
        assertEquals(2, gridView.getCount()); // the series without videos is left out
        assertEquals("Talks", text(grid, R.id.feature_title));

        // Clicks position 0 with a null view and id 0; the outcome is read from the started
        // intent.
        gridView.performItemClick(null, 0, 0);
        Intent seriesIntent = nextStarted();
        assertEquals(SeriesActivity.class.getName(), seriesIntent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8977/api/image/banner_hope.png",
                seriesIntent.getStringExtra(A3BannerNotificationActivity.MODULE_HEADER));

        SeriesActivity series = open(SeriesActivity.class, seriesIntent);
        assertEquals("Hope Street", text(series, R.id.feature_title));
        // Checks that the header image is shown when a banner URL is passed in the intent.
        assertEquals(View.VISIBLE, series.findViewById(R.id.header_image).getVisibility());
        ListView videos = series.findViewById(R.id.video_series_list);
        assertEquals(2, videos.getCount());
        videos.performItemClick(null, 0, 0);

        VideoFeedDisplayActivity display = open(VideoFeedDisplayActivity.class, nextStarted());
        assertEquals("Part 1: Neighbours", text(display, R.id.video_display_item_title));
        assertEquals("October 5", text(display, R.id.video_display_item_subtitle));
        assertEquals("Getting to know the street.", text(display, R.id.video_display_item_description));
        // The video is embedded as HTML loaded into the web view, which must reference the video's
        // player URL.
        assertTrue(shadowOf((android.webkit.WebView) display.findViewById(R.id.webView))
                .getLastLoadDataWithBaseURL().data.contains("player.example/v/101"));

        display.findViewById(R.id.video_display_share_video).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the video's link as EXTRA_TEXT in an ACTION_SEND intent.
        assertEquals("https://videos.example/101", share.getStringExtra(Intent.EXTRA_TEXT));

        // fullscreen video swaps the layouts; back leaves fullscreen and keeps the screen
        WebChromeClient chrome = shadowOf((android.webkit.WebView) display.findViewById(R.id.webView)).getWebChromeClient();
        // Calling the chrome client directly with an empty View and a do-nothing callback enters
        // fullscreen.
        chrome.onShowCustomView(new View(display), () -> { });
        assertEquals(View.INVISIBLE, display.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(View.VISIBLE, display.findViewById(R.id.videoLayout).getVisibility());
        // Back while fullscreen restores the normal layout instead of finishing the activity.
        display.onBackPressed();
        assertEquals(View.VISIBLE, display.findViewById(R.id.nonVideoLayout).getVisibility());
        assertFalse(display.isFinishing());
    }

    @Test
    public void oneSeriesOpensThatSeriesDirectly() throws Exception {
        ExpandedVideoActivity grid = open(ExpandedVideoActivity.class, moduleIntent("m11"));
        // With one series the grid finishes itself, so polling for isFinishing waits out the
        // configuration fetch.
        waitFor(grid::isFinishing);
        assertTrue(grid.isFinishing());
        assertEquals(SeriesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The selected series is left in VideoFeedSingleton.
        assertEquals("Youth Nights", VideoFeedSingleton.getInstance().getVideoSeries().getSeriesTitle());
    }
}
