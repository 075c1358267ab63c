/*
 * Static entry points that the Cocos2d-x Lua layer calls, forwarding each request to the KmsUtil
 * and ComplianceService singletons. Calls that open or close SDK views are posted to the Android
 * UI thread. Results come back through listener objects and are posted to the GL thread, where
 * they are passed to Lua functions identified by integer ids, or reported to native code through
 * the native methods. The Lua ids for IAP, share and universal results are kept in static fields,
 * so a later registration replaces the earlier one. Only the IAP id and each AB-test id are
 * retained and released here.
 */
package com.belsalix.gameclientlib3;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentatro.kms.compliance.ComplianceClickCallback;
import com.rentatro.kms.compliance.ComplianceService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class KmsHelper {
    private static int _kmsABTestLuaCallFunId = -1;
    /**
     * Holds -1 until setKmsIapListener runs; onIapResult passes whatever id is stored here.
     */
    private static int _kmsIapLuaCallFunId = -1;
    private static int _kmsShareLuaCallFunId = -1;
    private static int _kmsUniversalLuaCallFunId = -1;

    //------------------------- KMS ------------------------------------
    public static void login(boolean autoLogin) {
        // The Cocos2d-x context is cast to AppBaseActivity, and the login call is posted to the UI
        // thread rather than run on the calling thread. The other view-opening methods below
        // follow the same pattern.
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().login(autoLogin);
            }
        });
    }

    public static void tryCloseLoginView() {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().tryCloseLoginView();
            }
        });
    }

    //------------------------- KMS ------------------------------------
    public static void refreshOAuthToken(String oauthToken) {
        AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().refreshOAuthToken(oauthToken);
            }
        });
    }
    /**
     * Runs directly on the caller's thread, as do setSpm, reportException, logdog and
     * getAppLinksParams.
     */
    public static String getDeviceId() {
        return KmsUtil.getInstance().getDeviceId();
    }
    public static void setSpm(String spm) {
        KmsUtil.getInstance().setSpm(spm);
    }
    public static void tryOpenRealNameView() {
        AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().tryOpenRealNameView();
            }
        });
    }
    public static void setKmsAuthListener(final int luaFunctionId) {
        // The Lua id is captured by the listener when it is registered and is neither retained nor
        // released here. Each auth result is forwarded on the GL thread.
        KmsUtil.getInstance().setKmsAuthListener(new KmsUtil.KmsAuthListener() {
            @Override
            public void authResultCall(String jsonData) {
                AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
                context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, jsonData);
                    }
                });

            }
        });
    }
    public static void setKmsIapListener(final int callFunId) {
        // The previously retained id is released only if it is positive, which skips the initial
        // -1. The new id is then retained so Lua keeps the function alive for repeated IAP
        // results.
        if (_kmsIapLuaCallFunId > 0) { Cocos2dxLuaJavaBridge.releaseLuaFunction(_kmsIapLuaCallFunId); }
        Cocos2dxLuaJavaBridge.retainLuaFunction(callFunId);
        _kmsIapLuaCallFunId = callFunId;
    }
    public static void setKmsShareListener(final int callFunId) {
        // Only stored; share reads this field when its result arrives, so the latest registration
        // wins.
        _kmsShareLuaCallFunId = callFunId;
    }
    public static void setKmsUniversalListener(final int callFunId) {
        _kmsUniversalLuaCallFunId = callFunId;
        KmsUtil.getInstance().setKmsUniversalListener(new KmsUtil.KmsUniversalListener() {
            @Override
            public void kmsUniversalCall(String msgJson) {
                AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
                context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the Runnable runs, so a later
                        // setKmsUniversalListener call redirects results that are still queued.
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_kmsUniversalLuaCallFunId, msgJson);
                    }
                });
            }
        });
    }

    public static void getRemoteABTestValue(String key, final int callfunId) {
        // 每次请求单独保留回调，回调后释放
        Cocos2dxLuaJavaBridge.retainLuaFunction(callfunId);
        KmsUtil.getInstance().getRemoteABTestValue(key, new KmsUtil.KmsABTestListener() {
            @Override
            public void abtestCall(String jsonData) {
                AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
                context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callfunId, jsonData);
                        // Released right after the single call, balancing the retain made when the
                        // request was issued.
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callfunId);
                    }
                });

            }
        });
    }

    //-----------------------------------组件相关-----------------------------------
    public static void setKmsPrivacyAgreed(boolean isAgreed) {
        AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
        // The same value is written to both keys, and commit writes synchronously before the
        // method returns.
        SharedPreferences pref = context.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("Privacy_Checked", isAgreed);
        editor.putBoolean("Agreement_Checked", isAgreed);
        editor.commit();
    }

    public static void openUserCenter(final String url, final String tabName) {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().openUserCenter(url, tabName);
            }
        });
    }

    public static void openUrlInApp2(final String url, final int orientation) {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().openUrlInApp2(url, orientation);
            }
        });
    }
    public static void openUrlInApp(final String url) {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().openUrlInApp(url);
            }
        });
    }
    public static void openUrlInBrowse(final String url) {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().openUrlInBrowse(url);
            }
        });
    }
    public static void tryCloseWebView() {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().tryCloseWebView();
            }
        });
    }
    public static void initCompliance() {
        final Context context = Cocos2dxActivity.getContext();
        final AppBaseActivity activity = (AppBaseActivity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the channel from AppHelper.getAppChannel. Success or failure of the
                // initialisation is reported to native code through
                // nativeComplianceResultCallback.
                KmsUtil.getInstance().initKMSWithCompile(context, AppHelper.getAppChannel(), new KmsUtil.KmsCompileListener() {
                    @Override
                    public void authCompileCall(boolean succes) {
                        nativeComplianceResultCallback(succes); // 初始化结果回调
                    }
                });
            }
        });
    }

    public static void tryOpenAgreement() {
        final AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The outer map is keyed by the button type string, which onBtnClicked receives
                // back as its type argument.
                HashMap<String, HashMap<String, String>> customBtns = new HashMap<String, HashMap<String, String>>();

                HashMap<String, String> btnOption1 = new HashMap<String, String>();
                btnOption1.put("text", "同意");
                btnOption1.put("backgroundColor", "#00da9a");
                customBtns.put("btn_agree", btnOption1);

                HashMap<String, String> btnOption2 = new HashMap<String, String>();
                btnOption2.put("text", "拒绝");
                btnOption2.put("backgroundColor", "#ca5c35");
                customBtns.put("btn_reject", btnOption2);

                ComplianceService.getInstance().tryOpenUserAgreement(customBtns, new ComplianceClickCallback() {
                    @Override
                    public boolean onBtnClicked(String type, String url) {
                        // Any button type other than btn_agree is reported to native code as
                        // false. Both callbacks always return true.
                        nativeComplianceAgreementCallback(type.equals("btn_agree")); // 用户协议回调
                        return true;
                    }

                    @Override
                    public boolean onWebResult(int errno, String result) {
                        return true;
                    }
                });
            }
        });
    }

    public static void tryOpenPrivacyPolicy() {
        final AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, HashMap<String, String>> customBtns = new HashMap<String, HashMap<String, String>>();

                HashMap<String, String> btnOption1 = new HashMap<String, String>();
                btnOption1.put("text", "同意");
                btnOption1.put("backgroundColor", "#00da9a");
                customBtns.put("btn_agree", btnOption1);

                HashMap<String, String> btnOption2 = new HashMap<String, String>();
                btnOption2.put("text", "拒绝");
                btnOption2.put("backgroundColor", "#ca5c35");
                customBtns.put("btn_reject", btnOption2);

                ComplianceService.getInstance().tryOpenPrivacyPolicy(customBtns, new ComplianceClickCallback() {
                    @Override
                    public boolean onBtnClicked(String type, String url) {
                        // Same button setup and handling as tryOpenAgreement, but for the privacy
                        // policy. The result goes to nativeCompliancePrivacyCallback.
                        nativeCompliancePrivacyCallback(type.equals("btn_agree")); // 隐私回调
                        return true;
                    }

                    @Override
                    public boolean onWebResult(int errno, String result) {
                        return true;
                    }
                });
            }
        });
    }

    public static void reportException(int level, String errorCode, String eventName, String msg, String extra) {
        KmsUtil.getInstance().reportException(level, errorCode, eventName, msg, extra);
    }
    // 组件初始化结果回调
    public static native void nativeComplianceResultCallback(boolean status);
    // 组件隐私政策回调
    public static native void nativeCompliancePrivacyCallback(boolean isAgree);
    // 组件协议回调
    public static native void nativeComplianceAgreementCallback(boolean isAgree);

    // 应用更新
    public static void checkAppUpdate() {
        // No thread switch happens here; nativeAppUpdateCallback runs on whatever thread KmsUtil
        // invokes the listener.
        KmsUtil.getInstance().checkAppUpdate(new KmsUtil.KmsUpdateListener() {
            @Override
            public void checkUpdateCall() {
                nativeAppUpdateCallback(); // 应用更新回调
            }
        });
    }

    public static native void nativeAppUpdateCallback();

    public static void recharge(String jsonStr) {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 延迟700毫秒后回调支付结果
                KmsUtil.getInstance().recharge(jsonStr, (code, msg) -> {
                    // Each recharge result gets its own Timer that fires once after 700 ms. From
                    // there the result is posted to the GL thread for onIapResult.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling inside the task ends this one-shot Timer's background
                            // thread.
                            timer.cancel();
                            context.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    onIapResult(code, msg);
                                }
                            });
                        }
                    }, 700);
                });
            }
        });
    }
    public static void onIapResult(final int code, final String msg) {
        // Example: code 0 with msg ok gives {"code":0,"msg":"ok"}. JSONObject.quote adds the
        // surrounding quotes and escapes the message.
        final String jsonStr = String.format("{\"code\":%d,\"msg\":%s}", code, JSONObject.quote(msg));
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_kmsIapLuaCallFunId, jsonStr);
    }

    public static void logout() {
        final AppBaseActivity context = (AppBaseActivity) Cocos2dxActivity.getContext();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KmsUtil.getInstance().logout();
            }
        });
    }
    public static void logdog(final int level, final String msg) {
        KmsUtil.getInstance().logdog(level, msg);
    }

    public static void share(final String from, final String paramJsonStr) {
        // The share result is wrapped as a JSON object with code and msg fields and sent on the GL
        // thread to the id from setKmsShareListener.
        KmsUtil.getInstance().share(from,paramJsonStr,(code, msg) -> {
            JSONObject json = new JSONObject();
            try {
                json.put("code", code);
                json.put("msg", msg);
            } catch (JSONException e) {
            }
            // A JSONException is swallowed, so Lua may receive an object that lacks one or both
            // fields.
            AppBaseActivity context = (AppBaseActivity)Cocos2dxActivity.getContext();
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_kmsShareLuaCallFunId,json.toString());
                }
            });
        });
    }

    /**
     * Returns KmsUtil's value unchanged, on the caller's thread.
     */
    public static String getAppLinksParams() {
        return KmsUtil.getInstance().getAppLinksParams();
    }
}
