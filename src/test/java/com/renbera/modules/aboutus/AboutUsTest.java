package com.renbera.modules.aboutus;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renbera.cwc_877.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About us shows the configured about-us HTML, and it stays shown. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    @Test
    public void showsConfiguredHtml() throws Exception {
        AboutUs page = open(AboutUs.class, moduleIntent("m5"));
        WebView web = page.findViewById(R.id.about_us_webview);
        Thread.sleep(300); // long enough for a stray content fetch to blank the page
        waitFor(() -> true);
        // The last load is checked, not the first, so any later load that replaces the configured
        // HTML fails the test.
        assertEquals("<h2>About Riverside</h2><p>Riverside Community Centre has served the east bank since 1962.</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
