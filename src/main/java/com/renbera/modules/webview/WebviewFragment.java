/*
 * Opens a URI given by fragment arguments or by the host activity's intent, either in an embedded
 * WebView or in another app. onCreateView reads the URI and the external-navigation flag, then
 * setupWebview configures the WebView, shows a progress dialog and routes the URI. Special
 * schemes, and http or https links that pass the external checks, become an Intent that replaces
 * the host activity; everything else loads in the WebView. The single ProgressDialog is shared by
 * the page callbacks and onDestroyView.
 */
package com.renbera.modules.webview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renbera.cwc_877.R;
import com.renbera.helpers.JsonUrlParser;

public class WebviewFragment extends Fragment {
  private WebView viewer;
  private String uri;
  private Boolean external_nav = false;
  private Boolean initialLoadIsComplete = false;
  private ProgressDialog dialog;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.webview_fragment, container, false);
    Bundle bundle;

    // Arguments are preferred; without them the host activity's extras are used, so one of the two
    // must be present.
    if (getArguments() == null) {
      bundle = getActivity().getIntent().getExtras();
    } else {
      bundle = this.getArguments();
    }

    uri = bundle.getString(WebviewActivity.CONFIG_URI);
    // getBoolean returns false when the key is absent, so links open in the WebView by default.
    external_nav = bundle.getBoolean(WebviewActivity.CONFIG_EXT_NAV);

    viewer = (WebView) view.findViewById(R.id.main_webview);

    // Needs uri and viewer to be assigned first, because it reads both.
    setupWebview();
    return view;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebview() {
    WebSettings webSettings = viewer.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content mode exists only from Lollipop on, hence the version check.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // The dialog is indeterminate; onPageStarted shows it again for every later page load.
    dialog = ProgressDialog.show(getContext(), "", "Loading...", true);

    viewer.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Only a dismissal that actually closes the dialog marks the load complete.
        if (dialog.isShowing()) {
          dialog.dismiss();
          initialLoadIsComplete = true;
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        dialog.show();
        initialLoadIsComplete = false;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        boolean handled = false;

        // Links tapped inside the page that use these phone or messaging schemes are handed to
        // another app through ACTION_VIEW; returning false leaves every other URL for the WebView
        // to load itself.
        if (url.startsWith("tel:") ||
                url.startsWith("sms:") ||
                url.startsWith("smsto:") ||
                url.startsWith("mms:") ||
                url.startsWith("mmsto:")) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
          handled = true;
        }

        return handled;
      }
    });

    Intent intent = null;
    String subStr;

    // Special schemes and external links are handed to other apps instead of the web view
    if (uri.startsWith("tel:")) {
      intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
    } else if (uri.startsWith("sms:")) {
      subStr = uri.substring(6);

      if (subStr.indexOf('/') > -1) {
        subStr = subStr.substring(0, subStr.indexOf('/'));
      }

      String subStrText = "";
      if (uri.contains("body=")) {
        // The body is everything after the first "body=", so the example gives "hi".
        subStrText = uri.substring(uri.indexOf("body=") + "body=".length());
      }

      intent = new Intent(Intent.ACTION_SENDTO);
      intent.putExtra("address", subStr);
      intent.putExtra("sms_body", subStrText);
      intent.setData(Uri.parse("smsto:" + subStr));
    } else if (uri.startsWith("market:")) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    } else if (uri.startsWith("mailto:")) {
      // Only the recipient and subject are passed on; other mailto fields are dropped.
      MailTo mt = MailTo.parse(uri);
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      if (mt.getTo() != null) {
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
      }

      if (mt.getSubject() != null) {
        intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
      }
    } else if ((uri.startsWith("http:") || uri.startsWith("https:") ) && (external_nav || uri.contains("give"))) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonUrlParser.uriFromJsonString(uri)));
    } else if (uri.contains("facebook")) {
      PackageManager pm = getContext().getPackageManager();

      try {
        // If the named package is missing or its version code is below the threshold, intent stays
        // null and the page loads in the WebView.
        int fbVersion = pm.getPackageInfo("com.facebook.katana", 0 ).versionCode;

        if (fbVersion >= 3002850) {
          String fbUri = "fb://facewebmodal/f?href=" + uri;
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUri));
        }
      } catch (PackageManager.NameNotFoundException ignored) {} // Facebook isn't present, so just load in the app.
    }

    // The host activity is finished before the external app starts, and the dialog is dismissed
    // because no page will load.
    if (intent != null) {
      Intent currentIntent = getActivity().getIntent();
      Intent newIntent = new Intent(getActivity(), WebviewActivity.class);

      if (currentIntent.getExtras() != null) {
        newIntent.putExtras(currentIntent.getExtras());
      }

      if (currentIntent.getData() != null) {
        newIntent.setData(currentIntent.getData());
      }

      newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      getActivity().finish();
      startActivity(intent);

      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    } else {
      viewer.loadUrl(uri);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dismissing here keeps the dialog from outliving the fragment's view.
    if (dialog.isShowing()) {
      dialog.dismiss();
    }
  }
}
