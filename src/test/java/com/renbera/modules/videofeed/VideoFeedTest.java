/*
 * Robolectric tests that open a video feed module by id through the shared test helpers, wait for
 * its list to fill, click the first video and check the title and date on the display activity.
 * One module's config shows the created date, and the other's hides it.
 */
package com.renbera.modules.videofeed;

import static com.renbera.modules.ModuleTestSupport.moduleIntent;
import static com.renbera.modules.ModuleTestSupport.nextStarted;
import static com.renbera.modules.ModuleTestSupport.open;
import static com.renbera.modules.ModuleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {

  /**
   * Returns the display activity started by clicking row 0, after checking that the feed holds
   * exactly videoCount rows.
   */
  private VideoFeedDisplayActivity openFirstVideo(String moduleId, int videoCount) throws Exception {
    VideoFeedActivity feed = open(VideoFeedActivity.class, moduleIntent(moduleId));
    final ListView list = feed.findViewById(R.id.video_feed_list);
    // The count is polled through waitFor before it is compared, since the rows may not be present
    // right after the activity opens.
    waitFor(() -> list.getCount() > 0);
    assertEquals(videoCount, list.getCount());
    list.performItemClick(null, 0, 0);
    return open(VideoFeedDisplayActivity.class, nextStarted());
  }

  @Test
  public void feedListOpensDisplayWithCreatedDate() throws Exception {
    VideoFeedDisplayActivity display = openFirstVideo("m12", 2);
    assertEquals("Picnic Recap", ((TextView) display.findViewById(R.id.video_display_item_title)).getText().toString());
    TextView date = display.findViewById(R.id.video_display_item_subtitle);
    assertEquals(View.VISIBLE, date.getVisibility());
    assertEquals("10/04/2026", date.getText().toString());
  }

  @Test
  public void configHidingDatesShowsNoDate() throws Exception {
    VideoFeedDisplayActivity display = openFirstVideo("m13", 1);
    assertEquals("Best of the Season", ((TextView) display.findViewById(R.id.video_display_item_title)).getText().toString());
    assertEquals(View.GONE, display.findViewById(R.id.video_display_item_subtitle).getVisibility());
  }
}
