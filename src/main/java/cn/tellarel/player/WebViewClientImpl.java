/*
 * Keeps link navigation inside the activity's WebView: each requested URL is loaded into the same
 * view and true is returned, so the request is not handed elsewhere. Page start and finish only
 * defer to WebViewClient.
 */
package cn.tellarel.player;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebViewClientImpl extends WebViewClient {
    final WebViewActivity activity;

    WebViewClientImpl(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url,
                                    Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view,
                                                  String url) {
        view.loadUrl(url);
        return true;
    }
}
