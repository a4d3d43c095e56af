package com.renbera.modules.modulepage.childViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * One page of a module page: a web view showing that page's HTML.
 */
@SuppressLint("ViewConstructor")
public class ModulePageWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public ModulePageWebView(Context context, String pageHtml) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// Lets page scripts use localStorage and sessionStorage.
		getSettings().setDomStorageEnabled(true);
		// With a null base URL, relative links have nothing to resolve against; "about:blank" is
		// only the history entry.
		loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", "about:blank");
	}
}
