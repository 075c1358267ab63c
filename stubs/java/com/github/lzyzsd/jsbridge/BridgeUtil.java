// Stand-in for the JS bridge's BridgeUtil (com.github.lzyzsd.jsbridge, not served): runs a script from the app's assets
// in a WebView.
package com.github.lzyzsd.jsbridge;

import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BridgeUtil {
    private static final String TAG = "BridgeUtil";

    public static void webViewLoadLocalJs(WebView view, String path) {
        try {
            InputStream in = view.getContext().getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            view.evaluateJavascript(out.toString("UTF-8"), null);
        } catch (IOException e) {
            Log.e(TAG, "cannot load " + path, e);
        }
    }
}
