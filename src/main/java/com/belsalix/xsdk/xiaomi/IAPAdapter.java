/*
 * Bridges the host's InterfaceIAP payment calls to MiCommplatform.miUniPay. Construction stores
 * the Activity, publishes the instance in the static mInstance, and at once initializes SDKWrapper
 * on the main thread with developer info from PluginWrapper, reporting the outcome as pay result 5
 * or 6. payForProduct checks initialization, network, product info and login, logging the user in
 * first when needed. payInSDK then reads the product table, builds a MiBuyInfo for one of three
 * pay modes, and maps the payment callback code to a result. Every outcome goes through payResult
 * to IAPWrapper.onPayResult, while the order-query and other interface methods return empty values
 * or do nothing.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.belsalix.xsdk.IAPWrapper;
import com.belsalix.xsdk.ILoginCallback;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.PluginHelper;
import com.belsalix.xsdk.PluginWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class IAPAdapter implements InterfaceIAP {

    /**
     * Set by the constructor and passed to initSDK and IAPWrapper.onPayResult as the plugin
     * identity. The most recently constructed adapter replaces any earlier one.
     */
    private static IAPAdapter mInstance = null;
    private static final String LOG_TAG = "Xiaomi.IAPAdapter";
    private Activity mActivity = null;

    public IAPAdapter(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        // Assigned before configDeveloperInfo so that the init runnable and payResult see this
        // instance.
        mInstance = this;

        Hashtable<String, String> curDevInfo = PluginWrapper.getDeveloperInfo();
        configDeveloperInfo(curDevInfo);
    }

    @Override
    public void configDeveloperInfo(final Hashtable<String, String> curDevInfo) {
        // curDevInfo must be non-null, since toString is called on it here.
        logD("configDeveloperInfo invoked " + curDevInfo.toString());

        PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Two failure paths are reported the same way (code 6): initSDK returning
                    // false, or its callback reporting failure. Success arrives as code 5.
                    boolean hasinit = SDKWrapper.getInstance().initSDK(mActivity, curDevInfo, mInstance, new ILoginCallback() {
                        @Override
                        public void onSuccessed(int ret, String info) {
                            payResult(5, info);
                        }

                        @Override
                        public void onFailed(int ret, String info) {
                            payResult(6, "initSDK failed! " + info);
                        }
                    });
                    if(!hasinit) {
                        payResult(6, "SDKWrapper.getInstance().initSDK return false");
                    }
                }
            }
        );
    }

    @Override
    public void payForProduct(final Hashtable<String, String> productInfo) {
        logD("payForProduct");
        PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {

                    // The checks run in a fixed order and stop at the first failure: not
                    // initialized (6), no network (3), then null product info (1).
                    boolean inited = SDKWrapper.getInstance().isInited();
                    if(!inited){
                        payResult(6, "inited fialed!");
                        return;
                    }

                    if (!PluginHelper.networkReachable(mActivity)) {
                        payResult(3, "Network not available!");
                        return;
                    }

                    if (productInfo == null) {
                        payResult(1, "ProductInfo error!");
                        return;
                    }

                    if (!SDKWrapper.getInstance().isLoggedIn()) {
                        // When the user is not logged in, payment waits until login succeeds. A
                        // failed login reports 1 and no payment starts.
                        SDKWrapper.getInstance().userLogin(mActivity, new ILoginCallback() {
                            @Override
                            public void onSuccessed(int ret, String info) {
                                payInSDK(productInfo);
                            }

                            @Override
                            public void onFailed(int ret, String info) {
                                payResult(1, "LoginFailed");
                            }
                        });
                    } else {
                        payInSDK(productInfo);
                    }
                }
            }
        );
    }

    @Override
    public Vector<HashMap<String, String>> getOrderList(String paramStr) {
        // Returns a new empty container rather than null, and the other order lookups below do the
        // same.
        return new Vector<HashMap<String, String>>();
    }

    @Override
    public HashMap<String, String> getOrderInfoByOrderNo(String paramString) {
        return new HashMap<String, String>();
    }

    /**
     * Reads every field under its CamelCase key first, then its snake_case form, then a default,
     * and copies it into a final local so the main-thread Runnable can read it. Any lookup or
     * parse exception is caught below and reported as result 1.
     */
    private void payInSDK(Hashtable<String, String> productInfo) {
        try {
            final String payMode;
            final String cpOrderId;
            final String cpUserInfo;
            final int productCount;
            final String productCode;
            final float payFee;

            if(productInfo.get("PayMode") != null) {
                payMode = productInfo.get("PayMode");
            }else if(productInfo.get("pay_mode") != null){
                payMode = productInfo.get("pay_mode");
            }else{
                // Without a mode the amount-based branch runs, as it does for any value other than
                // the two pay-code modes.
                payMode = "paymoney";
            }

            if(productInfo.get("CpOrderId") != null) {
                cpOrderId = productInfo.get("CpOrderId");
            }else if(productInfo.get("cp_order_id") != null){
                cpOrderId = productInfo.get("cp_order_id");
            }else{
                // Falls back to product_id when neither order id key is present.
                cpOrderId = productInfo.get("product_id");
            }

            if(productInfo.get("CpUserInfo") != null) {
                cpUserInfo = productInfo.get("CpUserInfo");
            }else if(productInfo.get("cp_user_info") != null){
                cpUserInfo = productInfo.get("cp_user_info");
            }else{
                // Falls back to the user id held by SDKWrapper.
                cpUserInfo = SDKWrapper.getInstance().getUserId();
            }

            int pcount=1;
            // Empty strings are skipped, so "" keeps the default of 1. A non-numeric value throws
            // NumberFormatException, which ends in payResult(1, "payInSDK error").
            if(productInfo.get("ProductCount") != null && !productInfo.get("ProductCount").equals("")) {
                pcount = Integer.parseInt(productInfo.get("ProductCount"));
            }else if(productInfo.get("product_count") != null && !productInfo.get("product_count").equals("")){
                pcount = Integer.parseInt(productInfo.get("product_count"));
            }
            productCount = pcount;

            if(productInfo.get("ProductCode") != null) {
                productCode = productInfo.get("ProductCode");
            }else if(productInfo.get("product_code") != null){
                productCode = productInfo.get("product_code");
            }else{
                productCode = "";
            }

            if(productInfo.get("Uid") != null) {
                String uid = productInfo.get("Uid");
            }else if(productInfo.get("uid") != null){
                String uid = productInfo.get("uid");
            }else{
                SDKWrapper.getInstance().getUserId();
            }

            if(productInfo.get("PayFee") != null) {
                payFee = Float.parseFloat(productInfo.get("PayFee"));
            }else if(productInfo.get("pay_fee") != null){
                payFee = Float.parseFloat(productInfo.get("pay_fee"));
            }else{
                // The fallback total is product_price × product_count, so "2.5" and "4" give 10.0.
                // A missing or non-numeric value for either key throws into the catch.
                float productPrice = Float.parseFloat(productInfo.get("product_price"));
                payFee = Float.parseFloat(productInfo.get("product_count"))*productPrice;
            }

            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MiBuyInfo miBuyInfo = new MiBuyInfo();
                    // payCodeNoRepeated always buys a count of 1 and includes user info.
                    // payCodeRepeated uses productCount and sets no user info. Any other mode
                    // sends the order id, user info and an amount only.
                    if ("payCodeNoRepeated".equals(payMode)) {
                        miBuyInfo.setCpOrderId(cpOrderId);
                        miBuyInfo.setCpUserInfo(cpUserInfo);
                        miBuyInfo.setProductCode(productCode);
                        miBuyInfo.setCount(1);
                    } else if ("payCodeRepeated".equals(payMode)) {
                        miBuyInfo.setCpOrderId(cpOrderId);
                        miBuyInfo.setProductCode(productCode);
                        miBuyInfo.setCount(productCount);
                    } else {
                        miBuyInfo.setCpOrderId(cpOrderId);
                        miBuyInfo.setCpUserInfo(cpUserInfo);
                        // The cast truncates the fee, so 9.99 becomes 9 and 0.5 becomes 0.
                        miBuyInfo.setAmount((int) payFee);
                    }

                    MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo, new OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            logD("========================>>>>>>>>" + String.valueOf(code));
                            // Xiaomi payment result codes
                            switch (code) {
                                // Only 0 is success and -18004 is a cancel (2). Every other code,
                                // listed or not, is a failure (1).
                                case 0:
                                    payResult(0, "pay success");
                                    break;
                                case -18004:
                                    payResult(2, "pay cancel");
                                    break;
                                case -18003:
                                    payResult(1, "pay failed");
                                    break;
                                case -18006:
                                    payResult(1, "pay error: action executed" );
                                    break;
                                default:
                                    payResult(1, "pay failed : unkonw error" );
                                    break;
                            }
                        }
                    });
                }
            });

        } catch (Exception ex) {
            logE("payInSDK error", ex);
            payResult(1, "payInSDK error");
        }
    }

    @Override
    public String getSDKVersion() {
        return SDKWrapper.getInstance().getSDKVersion();
    }

    @Override
    public String getPluginVersion() {
        return SDKWrapper.getInstance().getPluginVersion();
    }

    @Override
    public String getPluginName() {
        return SDKWrapper.getInstance().getPluginName();
    }

    @Override
    public String getOrderInfo() {
        return "";
    }

    @Override
    public String getPlatform() {
        return "";
    }

    /**
     * Does nothing; payments go through payForProduct.
     */
    @Override
    public void doPayForProduct(Hashtable<String, Object> paramHashtable) {
    }

    @Override
    public Vector<HashMap<String, Object>> getOrderLists(String paramList) {
        return new Vector<HashMap<String, Object>>();
    }

    @Override
    public HashMap<String, Object> getOrderInfoByOrderId(String paramString) {
        return new HashMap<String, Object>();
    }

    @Override
    public void getSkuInfo(List paramList) {
    }

    @Override
    public void repairOrder(HashMap<String, Object> paramHashMap) {
    }

    @Override
    public void replaceOrder(HashMap<String, String> paramHashMap) {
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }

	/**
	 * Both log helpers use a fixed tag equal to LOG_TAG and forward to PluginHelper.
	 */
	protected static void logE(String msg, Exception e) {
		PluginHelper.logE("Xiaomi.IAPAdapter", msg, e);
	}

	protected static void logD(String msg) {
		PluginHelper.logD("Xiaomi.IAPAdapter", msg);
	}

    /**
     * Only ret reaches IAPWrapper.onPayResult, with an empty message and mInstance as the source.
     * msg appears only in the debug log.
     */
    private void payResult(int ret, String msg)
    {
        logD("payResult: " + ret + " msg : " + msg );
        IAPWrapper.onPayResult(mInstance, ret, "");
    }

    @Override
    public boolean isSupportFunction(String funcName){
        // getMethods lists public methods, inherited ones included (such as Object's toString).
        // The name match is exact and case-sensitive, so "payForProduct" gives true and
        // "payforproduct" gives false.
        Method[] methods=IAPAdapter.class.getMethods();
        for(Method method:methods){
            if(method.getName().equals(funcName)){
                return true;
            }
        }
        return false;
    }

}
