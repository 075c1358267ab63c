// Stand-in for the JS bridge's BridgeWebView (com.github.lzyzsd.jsbridge, not served): a WebView joining the page and Java.
// The bridge script (assets/WebViewJavascriptBridge.js) calls the JavaScript interface "NativeBridge" (this view):
// postMessage(handlerName, data, callbackId) hands a page's call to the registered handler (or the default handler) on the
// main thread, and the handler's answer goes back to the page's callback; postResponse(callbackId, data) hands the page's
// answer to a callHandler call. callHandler runs the page's handler through evaluateJavascript.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    static final String BRIDGE_JS = "WebViewJavascriptBridge.js";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is null until setDefaultHandler is called, where the library's view starts with a
     * DefaultHandler. While it is null, a call to an unregistered name is only logged and its
     * callback in the page is never answered.
     */
    private BridgeHandler mDefaultHandler;
    private int mCallbackId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        // No BridgeWebViewClient is set here, where the library's view installs one itself. If the
        // caller sets none, the bridge script is never injected.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "NativeBridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        String callbackId = "java_cb_" + (++mCallbackId);
        mResponseCallbacks.put(callbackId, responseCallback);
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data) + "," + JSONObject.quote(callbackId) + ")", null);
    }

    @JavascriptInterface
    public void postMessage(final String handlerName, final String data, final String callbackId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = mHandlers.get(handlerName);
                if (handler == null) {
                    handler = mDefaultHandler;
                }
                if (handler == null) {
                    Log.w(TAG, "no handler for " + handlerName);
                    return;
                }
                handler.handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String response) {
                        evaluateJavascript("WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(response) + ")", null);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void postResponse(final String callbackId, final String data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                CallBackFunction function = mResponseCallbacks.remove(callbackId);
                if (function != null) {
                    function.onCallBack(data);
                }
            }
        });
    }
}
