// Stand-in for the JS bridge's DefaultHandler (com.github.lzyzsd.jsbridge, not served): takes the page's calls that no
// registered handler is named for; it logs them and answers empty, so the page's callback is released.
package com.github.lzyzsd.jsbridge;

import android.util.Log;

public class DefaultHandler implements BridgeHandler {
    private static final String TAG = "DefaultHandler";

    @Override
    public void handler(String data, CallBackFunction function) {
        Log.i(TAG, "unhandled bridge message: " + data);
        // Answers with an empty string, where the library's DefaultHandler answers with a fixed
        // non-empty text.
        function.onCallBack("");
    }
}
