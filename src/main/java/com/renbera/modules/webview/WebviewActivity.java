/*
 * Hosts the web view screen, and its public constants are the extra keys under which
 * WebviewFragment reads the title, URI and external-navigation flag.
 */
package com.renbera.modules.webview;

import android.os.Bundle;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;

public class WebviewActivity extends A3BannerNotificationActivity {
  /**
   * WebviewFragment reads the URI and external-nav keys from its arguments or, when it has none,
   * from this activity's intent extras.
   */
  public static final String CONFIG_TITLE = "com.renbera.webview.title";
  public static final String CONFIG_URI = "com.renbera.webview.uri";
  public static final String CONFIG_EXT_NAV = "com.renbera.webview.external_nav";
  private String title;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webview_activity);
    // getExtras() must not be null here, so the launching intent has to carry extras.
    title = getIntent().getExtras().getString(CONFIG_TITLE);
  }
}
