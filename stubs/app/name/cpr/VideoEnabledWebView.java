/*
 * Stand-in for name.cpr.VideoEnabledWebView (the VideoEnabledWebView library is not served here).
 * A WebView with JavaScript on once a chrome client is set, so video embeds can play.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        getSettings().setJavaScriptEnabled(true);
        super.setWebChromeClient(client);
    }
}
