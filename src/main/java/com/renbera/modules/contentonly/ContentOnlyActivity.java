package com.renbera.modules.contentonly;

import android.os.Bundle;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

/**
 * The purpose of this module is to show dynamic content that is returned from the API.
 * This content is in the form of HTML, and the page retrieves the HTML from the provided API,
 * and then loads the HTML into the webview.
 */

public class ContentOnlyActivity extends A3BannerNotificationActivity {

    // Extra key for the URL of the module's content JSON
    public static final String CONFIG_CONTENT_URL = "com.aware3.contentonly.configurl";

    /**
     * The layout must be set before setTitle and setHeaderImage, since those inherited helpers act
     * on views that only exist after setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_only_activity);
        setTitle();
        setHeaderImage();
    }
}
