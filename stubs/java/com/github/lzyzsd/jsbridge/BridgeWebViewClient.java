// Stand-in for the JS bridge's BridgeWebViewClient (com.github.lzyzsd.jsbridge, not served): when a page has finished
// loading it injects the bridge script (assets/WebViewJavascriptBridge.js); the script guards against a second injection.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView mWebView;

    public BridgeWebViewClient(BridgeWebView webView) {
        mWebView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        BridgeUtil.webViewLoadLocalJs(mWebView, BridgeWebView.BRIDGE_JS);
    }
}
