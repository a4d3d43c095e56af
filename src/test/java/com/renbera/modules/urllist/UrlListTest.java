/*
 * Robolectric tests that start the URL list activity with an intent holding a parcelable list of
 * links and a module title. They check the screen title, the row count and row text, and that
 * clicking a row starts the web view activity with that row's link. A second test starts the
 * activity with no extras and expects an empty list.
 */
package com.renbera.modules.urllist;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ParcelableUrlList;
import com.renbera.general.api.Url;
import com.renbera.modules.webview.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlListTest {

    @Test
    public void titlesOpenTheirUrlInTheWebView() {
        ArrayList<Url> urls = new ArrayList<>();
        for (String title : new String[]{"Events", "Calendar"}) {
            Url url = new Url();
            url.setUrlTitle(title);
            url.setUrlLink("http://127.0.0.1:1/" + title.toLowerCase());
            urls.add(url);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UrlListActivity.class)
                .putExtra(UrlListFragment.URL_LIST, new ParcelableUrlList(urls))
                .putExtra(A3BannerNotificationActivity.MODULE_TITLE, "Links");
        UrlListActivity a = Robolectric.buildActivity(UrlListActivity.class, intent).setup().get();
        // Running the main looper's queued tasks lets any work posted during setup finish before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Links", ((TextView) a.findViewById(R.id.feature_title)).getText().toString());
        ListView list = a.findViewById(R.id.url_list);
        assertEquals(2, list.getCount());
        // The adapter's items are the titles in the order they were added, so position 1 is
        // "Calendar".
        assertEquals("Calendar", list.getAdapter().getItem(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The shadow returns the intent that the click started, which is then checked for its
        // target class and URI extra.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/calendar", web.getStringExtra(WebviewActivity.CONFIG_URI));
    }

    @Test
    public void noListShowsNoRows() {
        // With no list extra, the activity must still set up and show zero rows.
        UrlListActivity a = Robolectric.buildActivity(UrlListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) a.findViewById(R.id.url_list)).getCount());
    }
}
