/*
 * Shows a web page in an immersive full-screen landscape activity, taking the address from the
 * intent's "url" extra. On creation it sends an open event with the URL and orientation to every
 * registered analytics plugin, then wires the reload and close buttons and configures the WebView.
 * Its WebViewClient keeps http, https and scheme-less links inside the WebView and hands other
 * schemes to an external app through ACTION_VIEW. When a page first starts loading, redrawVew
 * shifts views off the display cutout. The activity's resume, pause and destroy are forwarded to
 * the WebView.
 */
package com.rentatro.kms.component.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import com.rentatro.kms.component.R;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;

import java.util.Hashtable;

import org.json.JSONObject;

public class WebViewLandscape extends ComponentActivity {

    private static final String TAG = "WebViewLandscape";

    private WebView mWebView;
    private ImageView mReloadImg;
    private ImageView mCloseImg;

    /**
     * onCreate replaces this value with the "url" extra, which getStringExtra returns as null when
     * the intent lacks it.
     */
    private String webUrl = "http://m.vendor.example";
    /**
     * Set by the first redrawVew call, so later page loads skip the cutout adjustment.
     */
    private boolean isRedraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags hide the status and navigation bars and let the content extend under them.
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly before they hide again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);

        Intent intent = getIntent();
        webUrl = intent.getStringExtra("url");

        // 记录埋点
        Hashtable<String, InterfaceAnalytics> plugins = AgentManger.getInstance().getAnalyticsPlugins();
        // Each plugin receives the same event twice, once by name only and once under the "KMS"
        // category. A failure for one plugin is logged and the loop continues with the next.
        for (String key : plugins.keySet()) {
            InterfaceAnalytics plugin = plugins.get(key);

            JSONObject data = new JSONObject();
            try {
                data.put("kms_module_name", "原生模块");
                data.put("kms_web_script_language", "java");
                data.put("kms_web_orientation", "landscape");
                data.put("kms_web_url", webUrl);

                if (plugin != null) {
                    plugin.logEventWithJsonString("kms_open_webview", data.toString());
                    plugin.logEventWithJsonString("KMS", "kms_open_webview", data.toString());
                }
            } catch( Exception e) {
                Log.e(TAG, "记录WebView打开事件失败", e);
            }
        }

        // The layout is inflated only after the analytics loop, so the views looked up below exist
        // from this point on.
        setContentView(R.layout.webview_landscape);

        mWebView = findViewById(R.id.webview_landscape);
        mReloadImg = findViewById(R.id.img_reload);
        mReloadImg.setOnClickListener((View view) -> {
            if (mWebView != null) {
                mWebView.reload();
            }
        });

        mCloseImg = findViewById(R.id.img_close);
        mCloseImg.setOnClickListener((View view) -> {
            finish();
        });

        // LOAD_NO_CACHE makes every load fetch from the network. DOM storage and the database stay
        // enabled for pages that use web storage.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true); // 允许内容访问
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webSettings.setDomStorageEnabled(true); // 开启DOM Storage
        webSettings.setDatabaseEnabled(true); // 开启数据库

        // 设置 WebViewClient 以支持在WebView内部加载网页
        mWebView.setWebViewClient(new WebViewClient() {
            // Both overloads route to handleUrl. The WebResourceRequest version is called on API
            // 24 and later, and the String version on older releases.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            // Returns false to let the WebView load the URL itself, and true to consume it.
            // Example: for "tel:123", an ACTION_VIEW intent starts if any activity resolves it. If
            // none resolves it, or if launching throws, the URL is still consumed and the current
            // page stays.
            private boolean handleUrl(WebView view, String url) {
                Log.d(TAG, "Processing URL: " + url);
                String scheme = Uri.parse(url).getScheme();
                if (scheme == null) {
                    return false; // Let WebView handle it
                }

                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false; // Let WebView handle it
                }

                // Try to launch external app
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                        Log.d(TAG, "Launched external app for URL: " + url);
                        return true; // URL handled
                    } else {
                        Log.e(TAG, "No application can handle URL: " + url);
                        return true; // No app for this scheme, don't load it in WebView
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error handling URL: " + url, e);
                    return true; // Exception occurred, don't crash
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // This is called on every page start, but isRedraw limits the cutout work to the
                // first call.
                redrawVew();
            }
        });

        // The initial load does not pass through shouldOverrideUrlLoading, so handleUrl applies
        // only to navigations after it.
        mWebView.loadUrl(webUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * Moves views clear of the display cutout's side insets, once per activity. Example: with left
     * 80 and right 0, mWebView's left edge moves in 80px and mReloadImg shifts right 80px, keeping
     * its width.
     */
    private void redrawVew() {
        if (isRedraw) {
            return;
        }

        isRedraw = true;

        // getRootWindowInsets returns null while the decor view is detached. Null insets, an API
        // below 28, or no cutout leave the layout as it is, and isRedraw is already set, so there
        // is no second attempt.
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (insets != null && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                int left = cutout.getSafeInsetLeft();    // 左边的安全区
                int right = cutout.getSafeInsetRight();      // 右边的安全区

                if (mWebView != null) {
                    // The right edge moves in by the right inset, so the WebView narrows by left
                    // plus right.
                    mWebView.layout(mWebView.getLeft() + left, mWebView.getTop(), mWebView.getRight() - right, mWebView.getBottom());
                }

                if (mReloadImg != null) {
                    // The reload button is shifted but not resized, and the close button is not
                    // moved here.
                    mReloadImg.layout(mReloadImg.getLeft() + left, mReloadImg.getTop(), mReloadImg.getLeft() + left + mReloadImg.getWidth(), mReloadImg.getBottom());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This pauses and resumes the WebView's extra processing together with the activity.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs after super.onDestroy. destroy is the last call on the WebView, and the
        // field is then nulled so the guarded callbacks skip it.
        if (mWebView != null) {
            // 清理WebView
            mWebView.clearCache(true);
            mWebView.stopLoading(); // 停止加载网页
            mWebView.removeAllViews(); // 移除所有子View
            mWebView.destroy(); // 销毁WebView
            mWebView = null; // 释放引用
        }
    }
}
