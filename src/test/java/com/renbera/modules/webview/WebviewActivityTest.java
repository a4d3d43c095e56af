/*
 * A single Robolectric test opens the web view activity for several module ids and raw URIs.
 * Through the next started intent, it checks which URLs load in the page and which are passed to
 * another activity.
 */
package com.renbera.modules.webview;

import static com.renbera.modules.ModuleTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbera.cwc_877.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A module URL loads; tel:, mailto:, market: URLs and in-page tel: links go to other apps. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    @Test
    public void loadsUrlAndRoutesLinks() throws Exception {
        WebviewActivity page = open(WebviewActivity.class, moduleIntent("m1"));
        WebView web = page.findViewById(R.id.main_webview);
        assertEquals("http://127.0.0.1:8977/pages/welcome.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true result means the page does not load the tel: link, and an intent carrying that
        // URI is started instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:8175550188"));
        assertEquals("tel:8175550188", nextStarted().getDataString());
        // An http link returns false, so the web view loads it itself and nothing is started,
        // hence the null.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8977/pages/schedule.html"));
        assertNull(nextStarted());

        WebviewActivity dial = open(WebviewActivity.class, moduleIntent("m2"));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL + " tel:8175550188", call.getAction() + " " + call.getDataString());
        // For module m2, the activity starts ACTION_DIAL with the tel: URI and finishes itself
        // instead of showing a page.
        assertTrue(dial.isFinishing());
        open(WebviewActivity.class, moduleIntent("m3"));
        Intent mail = nextStarted();
        assertArrayEquals(new String[]{"info@riverside.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        open(WebviewActivity.class, new Intent().putExtra(WebviewActivity.CONFIG_URI, "market://details?id=x.y"));
        assertEquals("market://details?id=x.y", nextStarted().getDataString());
        // With CONFIG_EXT_NAV set, even an http URL is passed on as the data of a started intent
        // rather than loaded in the page.
        open(WebviewActivity.class, new Intent().putExtra(WebviewActivity.CONFIG_URI, "http://127.0.0.1:8977/pages/welcome.html").putExtra(WebviewActivity.CONFIG_EXT_NAV, true));
        assertEquals("http://127.0.0.1:8977/pages/welcome.html", nextStarted().getDataString());
    }
}
