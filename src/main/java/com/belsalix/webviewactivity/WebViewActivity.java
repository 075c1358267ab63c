/*
 * Hosts a bridge-enabled WebView that opens the "url" intent extra and connects page JavaScript to
 * native payment code. The page calls registered bridge handlers to start an in-app purchase
 * through PaymentWrapper or to close the screen. The WebViewClient sends some URL schemes to other
 * apps and re-injects the bridge script after each page. IAPCallback pushes purchase results back
 * into the page. A broadcast receiver and a static instance reference let other code reach this
 * activity; both are set in onCreate and released in onDestroy.
 */
package com.belsalix.webviewactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeUtil;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.belsalix.module.paymentcomponent.PaymentWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends Activity {

    private BridgeWebView mWebView;
    private Activity mActivity = this;
    private String strUrl;
    private CallBackFunction mCallbackFunction;
    private IAPReceiver mIAPReceiver;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance does not wipe a newer one's reference.
     */
    private static WebViewActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setNavigationBar(this, View.GONE);

        instance = this;
        mWebView = findViewById(R.id.webview);
        strUrl = getIntent().getStringExtra("url");

        mWebView.registerHandler("k7.startPayInIAP", new BridgeHandler()
        {
            @Override
            public void handler(String data, CallBackFunction function)
            {
                JSONObject strJsonObj;
                String strurl = "" ;
                // Flattens the JSON object into a query: {"a":"1","b":"2"} gives a=1&b=2, in the
                // keys' iteration order, with "&" only between pairs. If data does not parse, the
                // trace is printed and the purchase still starts with the pairs built so far,
                // possibly none.
                try
                {
                    strJsonObj = new JSONObject(data);
                    Iterator keys = strJsonObj.keys();
                    while(keys.hasNext())
                    {
                        String key = keys.next().toString();
                        strurl = strurl + key + "=" + strJsonObj.getString(key);
                        if(keys.hasNext())
                        {
                            strurl = strurl + "&" ;
                        }
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                strurl = "belsalix://open_iap?" + strurl;
                PaymentWrapper.getInstance().setMainActivity(mActivity);
                PaymentWrapper.getInstance().showSelectPaymentActivity(strurl);
            }
        });

        mWebView.registerHandler("k7.backToClient", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function)
            {
                finish();
            }
        });

        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A branch that returns true tells the WebView the URL was handled here and must
                // not load. A failure to launch another app is caught and ignored, so the page
                // stays where it is.
                if (url.startsWith("weixin://wap/pay?"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    }catch (Exception e){}
                    return true ;
                }
                else if(url.startsWith("alipays"))
                {
                    try
                    {
                        // Parses the URL with Intent.parseUri, then adds BROWSABLE, clears any
                        // explicit component and selector, and strips the URI read/write grant
                        // flags. The intent can then resolve only the way a browser link would.
                        Intent intent = Intent.parseUri(url , Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        startActivity(intent);
                    }catch (Exception e){}

                    return true;
                }
                else if(url.startsWith("https://wpa.qq.com"))
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=10000")));
                    }catch (Exception e){}
                    return true;
                }
                else
                    Log.i("openView" , "url");
				// Reached for every URL not matched above. The same URL is loaded again with a
				// Referer chosen by which substring the launch URL strUrl contains. If neither
				// matches, the map stays empty and no extra header is sent.
				if(url.startsWith("https://wx.tenpay.com"))
				{
					Map<String , String> extraHeaders = new HashMap<String , String>();
					if(strUrl.contains("examplegame"))
						extraHeaders.put("Referer" , "https://game.examplegame.example")  ;
					else if(strUrl.contains("samplesite"))
						extraHeaders.put("Referer" , "http://samplesite.example");

					view.loadUrl(url, extraHeaders);
					return true ;
				}
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page, because each navigation starts a page without
                // the bridge script, and handler calls from the page need it.
                BridgeUtil.webViewLoadLocalJs(view, "WebViewJavascriptBridge.js");

            }

        });

        mWebView.setDefaultHandler(new DefaultHandler());
        mWebView.loadUrl(strUrl);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Registered here and unregistered in onDestroy with the same mIAPReceiver;
        // unregisterReceiver throws if the two fall out of step.
        IntentFilter filter = new IntentFilter("com.belsalix.xsdk.iapcallback") ;
        mIAPReceiver = new IAPReceiver();
        registerReceiver(mIAPReceiver , filter);
    }

    @Override
    protected void onDestroy() {
        if(mWebView != null)
        {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        unregisterReceiver(mIAPReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Only View.GONE has an effect, and it replaces all system UI flags with the hide-navigation
     * flag. Any other value leaves the decor view unchanged.
     */
    public static void setNavigationBar(Activity activity, int visibility) {
        View decorView = activity.getWindow().getDecorView();
        //隐藏导航栏
        if (View.GONE == visibility) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Sends {"ret":"<code>","msg":"<text>"} to the page's "k7.iapCallback" handler. ret goes as a
     * decimal string (0 becomes "0") and a null msg becomes "null". The page's reply is shown as a
     * long toast. A JSON error is printed and the result is dropped.
     */
    public void IAPCallback(int ret, String msg)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("ret", Integer.toString(ret));
            obj.put("msg", String.valueOf(msg));
            mWebView.callHandler("k7.iapCallback", obj.toString(),new CallBackFunction()
            {
                @Override
                public void onCallBack(String data) {
                    Toast.makeText(mActivity, data, Toast.LENGTH_LONG).show();
                }
            } );
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static WebViewActivity getInstance()
    {
        return instance;
    }
}
