/*
 * Opens the content-only module from the stub configuration and checks that its web view shows the
 * HTML fetched from the module's configured URL.
 */
package com.renbera.modules.contentonly;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renbera.cwc_877.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A content-only module shows the HTML its config URL returns. */
@RunWith(RobolectricTestRunner.class)
public class ContentOnlyActivityTest {

    @Test
    public void showsHtmlFromConfigUrl() throws Exception {
        ContentOnlyActivity page = open(ContentOnlyActivity.class, moduleIntent("m4"));
        final WebView web = page.findViewById(R.id.about_us_webview);
        // The HTML arrives after an asynchronous fetch, so the test waits for the first
        // loadDataWithBaseURL call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("<h2>Welcome to Riverside</h2><p>Find programs, talks and places near you.</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
