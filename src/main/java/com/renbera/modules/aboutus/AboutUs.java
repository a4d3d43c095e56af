/*
 * Shows the about-us text held by ConfigurationManager's home info as HTML in a WebView, with
 * JavaScript enabled, under the screen title set by the base activity.
 */
package com.renbera.modules.aboutus;

import android.os.Bundle;
import android.webkit.WebView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

public class AboutUs extends A3BannerNotificationActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);
        setTitle();
        setText();
    }
    
    private void setText() {

    	WebView aboutUsText = (WebView) findViewById(R.id.about_us_webview);
    	aboutUsText.getSettings().setJavaScriptEnabled(true);
    	String prefAboutUsContent = ConfigurationManager.getInstance(this).getHomeInfo().getPrefAboutUs();
    	
    	// A null base URL with "about:blank" as history URL loads the string as an HTML page with
    	// no site origin behind it.
    	aboutUsText.loadDataWithBaseURL(null, prefAboutUsContent,
    		    "text/html", "utf-8", "about:blank");
    }
}
