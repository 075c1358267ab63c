/*
 * Drives a compliance flow across the game activity, a dedicated ComplianceActivity and a React
 * Native view, through one lazily created instance. initComplianceService reads a stored pass flag
 * and the module's auto setting. If the user never passed and auto is on, it launches
 * ComplianceActivity, which calls setComplianceActivity and init to build and show the view;
 * otherwise it reports success at once. onSuccessed delivers the outcome to the registered
 * callback, stores it under ComplianceSuccessed and, with auto on, calls CoreWrapper's
 * prelaunchFinish. mActivity is the shared target for dialogs, views and finish calls: it points
 * at the compliance screen while that is open and falls back to the game activity when the screen
 * is destroyed.
 */
package com.rentatro.kms.compliance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.compliance.logdog.ComplianceAttribute;
import com.rentatro.kms.compliance.logdog.LogdogProxy;
import com.rentatro.kms.compliance.module.ComplianceReactEventModule;
import com.rentatro.kms.compliance.view.MainView;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.LogdogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceService {

    public final static String VERSION = "1.1.16";
    /**
     * Handler() binds to the Looper of whichever thread first loads this class; tryCloseView and
     * both tryOpen methods post their view work through it, so that work runs on that thread.
     */
    private static Handler handler=new Handler();
    // singlecase
    static ComplianceService mComplianceService;

    // bussiness
    Activity mActivity;
    /**
     * Set only by initComplianceService; onDestroy copies it back into mActivity.
     */
    private Activity mGameActivity;
    MainView mMainView;

    // init status
    private boolean isInitSuccess = false;
    private LogdogProxy mLogdogProxy = new LogdogProxy();

    /**
     * Events waiting for initSuccessed(true), keyed by name, so a repeated setEvent with the same
     * name replaces the earlier data.
     */
    private HashMap<String,WritableMap> events = new HashMap<>();
    private ComplianceActionCallback mCallback;

    private int currentRotation = Surface.ROTATION_90;
    private int screenWidth = 0, screenHeight = 0;//dp
    private int orientation = Configuration.ORIENTATION_UNDEFINED;//横竖屏
    /**
     * Recomputed from the aspect ratio on each decor layout change once a React context exists;
     * HALF_OPENED is never assigned in this class.
     */
    private FoldingState foldingState = FoldingState.CLOSED;
    private ComplianceClickCallback mClickCallback;
    /**
     * Defaults to true and is overwritten from the compliance module's auto flag; it gates both
     * launching ComplianceActivity and the prelaunchFinish call.
     */
    boolean isAuto = true;

    public static ComplianceService getInstance() {
        if(mComplianceService == null) {
            mComplianceService = new ComplianceService();
        }
        return mComplianceService;
    }
    /**
     * The view is created before the size is read and the listener is added, because
     * getCurrentReactContext inside the listener delegates to mMainView.
     */
    public void setComplianceActivity(Activity activity) {
        this.mActivity = activity;
        initMainView(activity);
        initScreenSize();
        final View dectorLayout = this.mActivity.getWindow().getDecorView();
        dectorLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int curWidth = right - left;
                int curHeight = bottom - top;

                // While no React context exists, layout changes are ignored entirely, so the
                // stored size and folding state keep the values set by initScreenSize and the
                // field defaults.
                if (getCurrentReactContext() != null) {
                    WritableMap data = Arguments.createMap();

                    screenHeight = pxToDp(curHeight);
                    screenWidth = pxToDp(curWidth);

                    data.putInt("width", screenWidth);
                    data.putInt("height", screenHeight);

                    // Width over height decides the fold: 1800x1600 px gives 1.125, which is at
                    // most 1.5, so FLAT; 2400x1080 px gives about 2.22, so CLOSED. A zero height
                    // yields infinity or NaN, and both fall to CLOSED.
                    double aspectRatio = (double)curWidth/(double)curHeight;
                    if(aspectRatio <= 1.5) {
                        foldingState = FoldingState.FLAT;
                        // JavaScript receives the enum ordinal, so FLAT arrives as 0 and CLOSED as
                        // 2.
                        data.putInt("foldingState", foldingState.ordinal());
                    }
                    else {
                        foldingState = FoldingState.CLOSED;
                        data.putInt("foldingState", foldingState.ordinal());
                    }

                    ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "UPDATE_SCREEN_INFO", data);
                }
            }
        });
    }

    public Activity getActivity() {return mActivity;}
    public int getScreenWidth() {return screenWidth;}
    public int getScreenHeight() {return screenHeight;}
    public int getFoldingState() {return foldingState.ordinal();}
    /**
     * Recomputes the size on the UI thread from the real display metrics. Unlike the layout
     * listener, this event carries width and height but no foldingState. It needs mActivity, which
     * ComplianceActivity sets in onCreate through setComplianceActivity.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initScreenSize();
                if (getCurrentReactContext() != null) {
                    WritableMap data = Arguments.createMap();
                    data.putInt("width", screenWidth);
                    data.putInt("height", screenHeight);
                    ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "UPDATE_SCREEN_INFO", data);
                }
            }
        });
    }
    /**
     * Once the compliance screen is gone, later calls such as the agreement and privacy pages use
     * the game activity that initComplianceService was given.
     */
    public void onDestroy() {
        mActivity = mGameActivity;
    }

    /**
     * Divides by the display density and rounds up, so 1080 px at density 2.75 is 392.7 and
     * becomes 393 dp; mActivity must be non-null.
     */
    private int pxToDp(int px) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return (int)Math.ceil(px/density);
    }

    /**
     * getRealMetrics measures the whole display, system bars included, in the current orientation.
     */
    private void initScreenSize() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        screenWidth = pxToDp(dm.widthPixels);
        screenHeight = pxToDp(dm.heightPixels);
    }

    private void updateScreenSize() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getCurrentReactContext() != null) {
                    WritableMap data = Arguments.createMap();
                    data.putInt("foldingState", foldingState.ordinal());
                    ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "UPDATE_SCREEN_INFO", data);
                }
            }
        });
    }

    /**
     * Only the first activity ever passed builds the view; later calls, including one from a new
     * ComplianceActivity, keep the existing MainView.
     */
    public void initMainView(Activity activity){
        if(mMainView == null) {
            mMainView = new MainView(activity);
            mMainView.initCompliance(activity);
        }
    }

    /**
     * Entry point from the game side; the activity becomes both mActivity and the fallback
     * mGameActivity before anything else reads them.
     */
    public void initComplianceService(Activity activity) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("level", "info");
        map.put("operation", "initComplianceService");
        ComplianceAttribute attribute = ComplianceAttribute.Builder.newBuilder(map).build();
        log(attribute);

        this.mActivity = activity;
        mGameActivity = activity;

        boolean result = false;
        // A stored pass skips the compliance screen unless the isDebug preference forces it to
        // show again.
        SharedPreferences preferences = activity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);//业务MODULES前缀标识
        result = preferences.getBoolean("ComplianceSuccessed", false);
        boolean isDebug = preferences.getBoolean("isDebug", false);
        if(isDebug) {
            result = false;// for debug
        }
        // If the module params are null or auto is not a boolean, the exception is caught, a
        // failure is logged, and isAuto keeps its previous value.
        JSONObject info = CoreWrapper.getModuleParams("compliance");
        try {
            if (info.has("auto")) {
                 isAuto = info.getBoolean("auto");
            }
        }catch (Exception e){
            attribute.setOperation("initComplianceFail");
            attribute.setLevel(LogdogLevel.LEVELERROR);
            log(attribute);
        }
        // Every other case, including auto off with no stored pass, reports success at once
        // without showing the screen.
        if(!result && isAuto) { // 未通过过合规校验，弹出合规界面
            activity.startActivity(new Intent(activity, ComplianceActivity.class));
            // Logs the same attribute again, whose operation and level are the failure values if
            // the params read above threw.
            log(attribute);
        } else { // 通过过合规校验，无需弹出合规界面

            onSuccessed(true);
        }
    }

    public void log(ComplianceAttribute complianceAttribute) {
        LogdogProxy.log(complianceAttribute);
    }

    /**
     * Called by ComplianceActivity after setComplianceActivity, so mMainView exists when showView
     * uses it.
     */
    public void init(Activity activity) {
        showView(activity);
    }

    /**
     * The new thread only posts to the shared handler, so closing the view and finishing run on
     * the handler's thread. It finishes whatever mActivity holds at that moment, which is the game
     * activity once the compliance screen's onDestroy has run.
     */
    public void tryCloseView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMainView.tryCloseView();
                        if(mActivity != null) {
                            mActivity.finish();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * finishAffinity closes this task's activities, then System.exit(0) ends the process, so
     * nothing after this call runs.
     */
    public void tryExitApp() {
        mActivity.finishAffinity();
        System.exit(0);
    }

    public boolean isInitSuccess() {
        return isInitSuccess;
    }

    /**
     * On true, all queued events are sent in one batch; this does not empty the map, and only
     * clearEvents does.
     */
    public void initSuccessed(boolean success) {
        isInitSuccess = success;
        if(isInitSuccess) {
            ComplianceReactEventModule.sendEvents(getCurrentReactContext(), events);
        }
    }

    public void setCallback(ComplianceActionCallback callback) {
        mCallback = callback;
    }

    /**
     * The callback sees the result before it is stored, and the store finishes before
     * prelaunchFinish is called; codes are 1 for success and 2 for failure.
     */
    public void onSuccessed(boolean isSuccess) {
        if(mCallback != null) {
            if(isSuccess) {
                mCallback.onComplianceResult(1, "Compliance Successed");
            } else {
                mCallback.onComplianceResult(2, "Compliance Failed");
            }
        }

        //Save result
        SharedPreferences preferences = mActivity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);//业务MODULES前缀标识
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ComplianceSuccessed", isSuccess);
        // commit writes synchronously, so the flag that initComplianceService reads on the next
        // start is on disk before this method goes on.
        editor.commit();

        callbackCoreWrapper(isSuccess);

        // If no view was ever created in this process, as on the direct-success path of
        // initComplianceService, there is no listener removal and no onSuccessed log.
        if (mMainView != null) {
            mMainView.removeListener();

            JSONObject info = new JSONObject();
            try {
                info.put("isSuccess", isSuccess);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("level", "info");
            map.put("operation", "onSuccessed");
            map.put("info", info);
            ComplianceAttribute attribute = ComplianceAttribute.Builder.newBuilder(map).build();
            log(attribute);
        }
    }

    /**
     * Resolves prelaunchFinish(boolean) on CoreWrapper by reflection and calls it on a fresh
     * instance made with the no-argument constructor. Reflection failures are printed and
     * swallowed, so the call is just skipped; with auto off nothing is attempted.
     */
    public void callbackCoreWrapper(boolean isSuccess) {
        try {
            if(isAuto) {
                Method method = CoreWrapper.class.getDeclaredMethod("prelaunchFinish", new Class[]{boolean.class});
                method.invoke(CoreWrapper.class.newInstance(), isSuccess);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the view, so initMainView must have run before any caller uses this.
     */
    public ReactContext getCurrentReactContext() {
        return mMainView.getCurrentReactContext();
    }

    public void setEvent(String event, WritableMap data) {
        events.put(event,data);
    }

    public void clearEvents() {
        events.clear();
    }

    /**
     * Returns false when the compliance params are null, lack the key, or hold a value that cannot
     * be read as a boolean.
     */
    public boolean getBooleanParam(String key) {
        JSONObject info = CoreWrapper.getModuleParams("compliance");
        if(info != null) {
            if(info.has(key)) {
                try {
                    return info.getBoolean(key);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Logs permissionList on its own when present, then copies every top-level param into the map
     * as a string; getString turns numbers, booleans and nested arrays or objects into their text
     * form.
     */
    public WritableMap getParams() {
        WritableMap data = Arguments.createMap();
        JSONObject info = CoreWrapper.getModuleParams("compliance");
        if (info != null) {
            if (info.has("permissionList")) {
                try {
                    JSONObject firstinfo = new JSONObject();
                    firstinfo.put("permissionList", info.getJSONArray("permissionList"));
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("level", "info");
                    map.put("info", firstinfo);
                    ComplianceAttribute attribute = ComplianceAttribute.Builder.newBuilder(map).build();
                    LogdogProxy.log(attribute);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    String value = info.getString(key);
                    data.putString(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * Copies CoreWrapper's config as strings, and the concatenation turns a null value into the
     * text null; a null or empty config gives an empty map.
     */
    public WritableMap getKmsConfig() {
        WritableMap data = Arguments.createMap();
        HashMap<String,String> configParam = CoreWrapper.getKmsConfig();
        if(configParam!=null) {
            if(configParam.size() > 0) {
                Set<String> keySet = configParam.keySet();
                Iterator<String> iterator = keySet.iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String value = ""+configParam.get(key);
                    data.putString(key, value);
                }
            }
        }
        return data;
    }

    /**
     * Unlike showView, this always replaces mActivity with the given activity, so later dialogs
     * and finish calls target it.
     */
    public void showPayAgreementView(Activity activity) {
        mActivity = activity;
        WritableMap data = Arguments.createMap();
        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_PAYAGREEMENT_VIEW", data);
        mMainView.showView(mActivity);
    }

    /**
     * Keeps an existing mActivity. The event goes to JavaScript before the view is shown, and the
     * view is shown on the passed activity rather than on mActivity.
     */
    public void showView(Activity activity) {
        if(this.mActivity == null) {
            this.mActivity = activity;
        }
        WritableMap data = Arguments.createMap();
        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_COMPLIANCE_VIEW", data);
        mMainView.showView(activity);
    }

    /**
     * Reads title, msg and three button labels from the map, each optional and skipped when
     * missing or empty. All buttons share one listener that passes the platform button constant to
     * cb: -1 for positive, -2 for negative, -3 for neutral.
     */
    public void showAlertDialog(HashMap mapData, final Callback cb){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String title = (String) mapData.get("title");
        if(title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        String msg = (String) mapData.get("msg");
        if(msg != null && !msg.isEmpty()) {
            builder.setMessage(msg);
        }

        DialogInterface.OnClickListener alertOnClick= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.invoke("buttonClicked",which);
            }
        };
        String buttonPositive = (String) mapData.get("buttonPositive");
        if(buttonPositive != null && !buttonPositive.isEmpty()) {
            builder.setPositiveButton(buttonPositive, alertOnClick);
        }
        String buttonNegative = (String) mapData.get("buttonNegative");
        if(buttonNegative != null && !buttonNegative.isEmpty()) {
            builder.setNegativeButton(buttonNegative, alertOnClick);
        }
        String buttonNeutral = (String) mapData.get("buttonNeutral");
        if(buttonNeutral != null && !buttonNeutral.isEmpty()) {
            builder.setNeutralButton(buttonNeutral, alertOnClick);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);//点击区域外无法取消
        // Back finishes mActivity and closes the dialog without invoking cb; returning false
        // leaves the key event unconsumed.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {/*监听back按键*/
                    mActivity.finish();
                    dialog.dismiss();
                }
                return false;
            }
        });
        alertDialog.show();
    }

    /**
     * Stores the click callback before the posted work runs, so onViewButtonClicked reports to it;
     * a later tryOpenPrivacyPolicy replaces it.
     */
    public void tryOpenUserAgreement(final HashMap<String, HashMap<String,String>> buttons, ComplianceClickCallback clickCallback) {
        mClickCallback = clickCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 1.RN 调用 打开协议界面
                        WritableMap data = Arguments.createMap();
                        WritableMap buttonData = Arguments.createMap();
                        // Each button becomes a nested map under its own key inside Buttons, for
                        // example key k with a text entry; with null buttons, Buttons is sent as
                        // an empty map.
                        if (buttons != null) {
                            for (String key : buttons.keySet()) {
                                HashMap<String,String> button = buttons.get(key);
                                WritableMap btntext = Arguments.createMap();
                                Set<String> keySet = button.keySet();
                                for (String k : keySet) {
                                    btntext.putString(k, button.get(k));
                                }
                                buttonData.putMap(key, btntext);
                            }
                        }
                        data.putMap("Buttons", buttonData);
                        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_USERAGREEMENT_VIEW", data);
                        mMainView.showView(mActivity);
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as tryOpenUserAgreement with its own event name; both share mClickCallback, so
     * clicks go to the callback from whichever of the two ran last.
     */
    public void tryOpenPrivacyPolicy(final HashMap<String, HashMap<String,String>> buttons, ComplianceClickCallback clickCallback) {
        mClickCallback = clickCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 1.RN 调用 打开协议界面
                        WritableMap data = Arguments.createMap();
                        WritableMap buttonData = Arguments.createMap();
                        if (buttons != null) {
                            for (String key : buttons.keySet()) {
                                HashMap<String,String> button = buttons.get(key);
                                WritableMap btntext = Arguments.createMap();
                                Set<String> keySet = button.keySet();
                                for (String k : keySet) {
                                    btntext.putString(k, button.get(k));
                                }
                                buttonData.putMap(key, btntext);
                            }
                        }
                        data.putMap("Buttons", buttonData);
                        ComplianceReactEventModule.sendEvent(getCurrentReactContext(), "COMPLIANCE_NATIVE_OPEN_PRIVACYPOLICY_VIEW", data);
                        mMainView.showView(mActivity);
                    }
                });
            }
        }).start();

    }

    /**
     * Clicks are dropped when neither tryOpen method has registered a callback.
     */
    public void onViewButtonClicked(String type, String url) {
        if(mClickCallback==null) return;
        mClickCallback.onBtnClicked(type, url);
    }

    /**
     * Merges the safe-area insets in dp, the font scale as a string under sp, and the rotation in
     * degrees under angle. For example, an 88 px top cutout at density 2.75, font scale 1,
     * landscape gives left 0, bottom 0, right 0, top 32, sp 2.75, angle 90. An exception shows a
     * toast.
     */
    public String getAdaptiveInfo(Activity activity) {
        String safeArea = getSafeOffsetAsDP(activity);
        float sp = this.getSP(activity);
        JSONObject all = null;
        try {
            all = new JSONObject(safeArea);
            all.put("sp",String.valueOf(sp));
            //2．因为手机系统是统一竖着放的，所以说横屏的时候另算
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            int rotation = defaultDisplay.getRotation();
            if (rotation == Surface.ROTATION_90) {
                all.put("angle",90);
            } else if (rotation == Surface.ROTATION_180) {
                all.put("angle",180);
            } else if (rotation == Surface.ROTATION_270) {
                all.put("angle",270);
            } else if (rotation == Surface.ROTATION_0) {
                all.put("angle",0);
            }
        }catch (Exception e){
            Toast.makeText(activity,"User:setAdaptiveInfo Failed",Toast.LENGTH_SHORT).show();
        }
        return all.toString();
    }

    /**
     * 获取Padding Offset 已转为DP单位
     * @param activity
     * @return 返回JsonObject 拼接后的String eg:  {'left': 0, 'bottom': 0,'right': 0,'top': 0}
     */
    private String getSafeOffsetAsDP(Activity activity) {
        // getSafeOffset always supplies four numeric keys, so the fallback literal below is used
        // only when the JSON cannot be built.
        String info = getSafeOffset(activity);
        JSONObject json = null;
        try {
            json = new JSONObject(info);
            json.put("left", pxToDip(activity, json.getDouble("left")));
            json.put("bottom", pxToDip(activity, json.getDouble("bottom")));
            json.put("right", pxToDip(activity, json.getDouble("right")));
            json.put("top", pxToDip(activity, json.getDouble("top")));
        } catch (JSONException e) {
        }
        if (json != null){
            info = json.toString();
        }else{
            info = "{'left':0,'bottom':0,'right':0,'top':0}";
        }
        return info;
    }

    /**
     * 获取Padding Offset 已转为PX单位，在传入DP就能很好的解析padding
     * @param activity
     * @return 返回JsonObject 拼接后的String eg:  {'left': 0, 'bottom': 0,'right': 0,'top': 0}
     */
    private String getSafeOffset(Activity activity) {
        // Every side starts at zero, so the result still has all four keys below API 28, without a
        // cutout, or while the decor view is not attached and its insets are null.
        JSONObject jsonObject = new JSONObject();
        // init paddings;
        try {
            jsonObject.put("left", 0);
            jsonObject.put("bottom", 0);
            jsonObject.put("right", 0);
            jsonObject.put("top", 0);
        } catch (JSONException e) {
        }
        // 获取paddings;
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (null != windowInsets && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (null != displayCutout) {
                try {
                    // 安全距离（刘海占用的long，非内容实际使用距离）的四个边间距
                    jsonObject.put("left", displayCutout.getSafeInsetLeft());
                    jsonObject.put("bottom", displayCutout.getSafeInsetBottom());
                    jsonObject.put("right", displayCutout.getSafeInsetRight());
                    jsonObject.put("top", displayCutout.getSafeInsetTop());
                } catch (JSONException e) {
                }
            }
        }
        return jsonObject.toString();
    }


    /**
     * PX转为dip
     */
    public double pxToDip(Context activity, double pxValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return  (pxValue / scale);
    }

    /**
     * 获取字体缩放密度
     */
    public float getSP(Activity activity) {
        // scaledDensity is the density times the user's font-size setting, so it differs from
        // density whenever that setting is not 1.
        return activity.getResources().getDisplayMetrics().scaledDensity;
    }
}
