/*
 * Sends each link navigation, whether it arrives as a string URL or as a request, to
 * MessageFragment.shouldOverrideUrl. When the host reports the link as handled, loading is
 * overridden; otherwise the default WebViewClient decision applies.
 */
package app.scan.dialog;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewUrlClient extends WebViewClient {
  public final MessageFragment host;
  
  public WebViewUrlClient(MessageFragment host) {
    this.host = host;
  }
  
  // Deprecated as of API 24.
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean handled = MessageFragment.shouldOverrideUrl(host, view, Uri.parse(url));
    // A true result is returned directly, and false falls back to the superclass.
    return !handled ? super.shouldOverrideUrlLoading(view, url) : handled;
  }
  
  @TargetApi(21)
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    boolean handled = MessageFragment.shouldOverrideUrl(host, view, request.getUrl());
    return !handled ? super.shouldOverrideUrlLoading(view, request) : handled;
  }
}
