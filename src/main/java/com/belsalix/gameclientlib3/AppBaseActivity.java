/*
 * Bridges the Cocos2d-x game's native code to Android services: clipboard, launching other
 * installed apps, avatar photo pick and crop, APK install, copying an image into the gallery,
 * folder import and export, push messages and the display-cutout offset. onCreate registers three
 * broadcast receivers, records a launch URI, switches to edge-to-edge immersive display and sends
 * back gestures to native code. Lifecycle calls are forwarded to PluginWrapper and KmsUtil. Static
 * helpers act on appBase, which onCreate assigns, so they must not run before it. Permission
 * prompts and started activities report back through onRequestPermissionsResult and
 * onActivityResult, which dispatch on private request codes. Native code is reached through the
 * native methods or through AppHelper.doNativeCallback with JSON carrying an "opcode" field.
 */
package com.belsalix.gameclientlib3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rentatro.kms.core.CoreWrapper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.belsalix.webviewactivity.WebViewActivity;
import com.belsalix.xsdk.ActionCallback;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfacePush;
import com.belsalix.xsdk.PluginWrapper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers always go through appBase, so they act on whichever instance ran onCreate last,
 * not necessarily on the instance they are called from.
 */
public class AppBaseActivity extends Cocos2dxActivity {

    /**
     * Delegates to the receiver created in onCreate; a call before onCreate throws
     * NullPointerException because mBbatteryReceiver is still null.
     */
    public int getBattayLevel() {
        return mBbatteryReceiver.getLevel();
    }

    /**
     * Holds the data URI of an ACTION_VIEW launch or of the latest onNewIntent; it is an empty
     * string after onCreate when no such URI arrived, and null before onCreate.
     */
    public String getUrlSchemeInfo() {
        return mUrlSchemeInfo;
    }

    /**
     * mClipString is updated at once, but the system clipboard write is posted to the UI thread of
     * cnt, which must be an Activity or the cast throws. The method returns true immediately, so
     * when it is called off the UI thread the write may not have happened yet.
     */
    public boolean copyToClipboard(Context cnt, String str) {
        mClipString = str;

        Runnable runnable = new Runnable() {
            public void run() {
                ClipboardManager cmb = (ClipboardManager)AppBaseActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("text", str);
                cmb.setPrimaryClip(mClipData);
            }
        };

        ((Activity)cnt).runOnUiThread(runnable);
        return true;
    }

    /**
     * Reads only the first item of the primary clip. A missing clipboard, no clip, an item without
     * text or any exception (including an empty clip, or cnt not being an Activity) all give an
     * empty string, which is also stored in mClipString.
     */
    public String getStringFromClipboard(Context cnt) {
        mClipString = "";

        try {
            ClipboardManager cmb = (ClipboardManager)(((Activity)cnt).getSystemService(Context.CLIPBOARD_SERVICE));

            if(cmb != null) {
                ClipData mClipData = cmb.getPrimaryClip();
                if(mClipData != null) {
                    ClipData.Item item = mClipData.getItemAt(0);
                    if (item != null && item.getText() != null)
                        mClipString = item.getText().toString();
                }
            }
        } catch (Exception e) {
            mClipString = "";
        }
        return mClipString;
    }

    /**
     * Scans every installed package for an exact name match, so a null packName always gives
     * false. On a match it also launches that package's launch activity. A package with no launch
     * intent still returns true, but nothing is started.
     */
    public boolean isAppInstall(Context cnt, String packName) {
        boolean isinstall = false;
        PackageManager pm = cnt.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for(PackageInfo li : list) {
            String name = li.packageName;
            if(packName != null && packName.equals(name)) {
                isinstall = true;
                break;
            }
        }

        if (isinstall == true) {
            Intent i = pm.getLaunchIntentForPackage(packName);
            if (i != null) {
                startActivity(i);
            }
        }

        return isinstall;
    }

    /**
     * Returns 0 while mLocation is null, so callers cannot tell "no fix" from a real reading of 0.
     */
    public double getLatitude() {
        Log.i("LocationModule", "getLatitude");

        double latitude = 0;

        if(mLocation != null) {
            latitude = mLocation.getLatitude(); // 纬度
        }

        return latitude;
    }

    /**
     * Same contract as getLatitude: 0 is returned whenever mLocation is null.
     */
    public double getLongitude() {
        Log.i("LocationModule", "getLongitude");

        double longitude = 0;

        if(mLocation != null) {
            longitude = mLocation.getLongitude(); // 经度
        }

        return longitude;
    }

    /**
     * Implemented in the loaded native library. nativeNewScheme is called right after onNewIntent
     * stores a new URI; nativeUploadFace receives the path of the saved avatar image.
     */
    public static native void nativeNewScheme();
    public static native void nativeActivityCallback(String param);
    public static native String nativeAppCrashed(String crashInfo, String stackInfo, String threadName);
    public static native void nativeUploadFace(String path);

    public static native void nativeInitPlugins();

    /**
     * Bound to the system back callback on API 33 and above, so a back gesture there goes to
     * native code.
     */
    private static native void nativeTryClose();

    /**
     * Assigned in onCreate and dereferenced by every static helper; before that it is null and
     * they throw NullPointerException.
     */
    private static AppBaseActivity appBase;

    /**
     * All request codes share onActivityResult and onRequestPermissionsResult with results
     * forwarded to PluginWrapper and KmsUtil. Each value must therefore stay distinct, or two
     * flows will react to the same result.
     */
    private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 82000;
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 82001;
    private static final int REQUEST_CODE_PHOTO_ZOOM = 82002;
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private static final int REQUEST_CODE_LOCATION = 82200;
    private static final int REQUEST_CODE_PHONE_STATE = 82201;
    private static final int SDK_ALIPAY_FLAG = 1;

    ClientReceiver mClientReceiver;
    String mUrlSchemeInfo;
    /**
     * Last text written by copyToClipboard or read by getStringFromClipboard.
     */
    String mClipString;
    private String pushMsg;
    Location mLocation = null;
    /**
     * Permissions gathered by checkPhoneStatePermiss for a single batched request.
     */
    ArrayList<String> mNeedRequestPMSList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The GL view may not exist yet. When it does, multitouch is disabled so that only one
        // pointer reaches the game.
        if(getGLSurfaceView() != null){
            getGLSurfaceView().setMultipleTouchEnabled(false);
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mBbatteryReceiver = new BatteryReceiver();
        // The check is strictly greater than TIRAMISU. On API 33 itself the two-argument overload
        // runs; the RECEIVER_NOT_EXPORTED form is used only from API 34 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBbatteryReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBbatteryReceiver, ifilter);
        }

        // The same filter object is extended rather than copied. mConChangeReceiver is therefore
        // registered for both the battery and the connectivity actions.
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //网络状态

        mConChangeReceiver = new ConnectionChangeReceiver();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mConChangeReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mConChangeReceiver, ifilter);
        }

        // From this point the static helpers can reach this instance.
        appBase = this;

        // By now the filter holds four actions: battery, connectivity and the two custom actions,
        // all delivered to mClientReceiver.
        ifilter.addAction("com.belsalix.webviewactivity");
        ifilter.addAction("com.belsalix.paymentactivity");
        mClientReceiver = new ClientReceiver();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mClientReceiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mClientReceiver, ifilter);
        }

        // Only an ACTION_VIEW launch with data counts as a URL scheme. A plain launcher start
        // leaves mUrlSchemeInfo as an empty string rather than null.
        Intent intent = getIntent();
        String action = intent.getAction();
        mUrlSchemeInfo = "";
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                mUrlSchemeInfo = uri.toString();
            }
        }

        // ToolCenter and KmsUtil are initialised here; KmsUtil then receives the matching
        // lifecycle calls further down.
        ToolCenter.getInstance().init(this);
        KmsUtil.getInstance().onCreate(savedInstanceState, getIntent());

        // Content is drawn behind the system bars. Together with the short-edges cutout mode
        // below, the game can extend into the notch area, which getSafeOffset later reports so
        // that the UI can be shifted.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // API 30 and above use the insets controller. Older versions use the deprecated visibility
        // flags, where IMMERSIVE_STICKY gives the same swipe-to-reveal behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                // 隐藏系统栏
                windowInsetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // 滑动时临时显示系统栏
                windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,() -> {nativeTryClose();});
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // CoreWrapper receives every configuration change after the framework has handled it.
        CoreWrapper.onConfigurationChanged(newConfig);
    }

    /**
     * Set by initPlugin. It gates only the onPause and onResume forwarding; onStop, onRestart,
     * onDestroy and onActivityResult forward to PluginWrapper unconditionally.
     */
    private boolean _pluginInited = false;

    private void initCrash() {
        appBase.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Gives PluginWrapper the GL view and installs the push callback before native code
     * initialises plugins, so that callbacks raised during that step already have a receiver. The
     * flag is set first, so lifecycle forwarding starts even if a later step throws.
     */
    public void initPlugin() {
        _pluginInited = true;
        Log.i("AppBase", "initPlugin");
        PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        registerPushCallback();
        nativeInitPlugins();
        initCrash();
    }

    public void setUserInfo(int type){

    }

    /**
     * Acts only while the "IsFirstPermiss" preference is still true (its default) and needCheck is
     * set. Returns false when a request was sent; the answer arrives in onRequestPermissionsResult
     * under REQUEST_PERMISSIONS_CODE_START. That handler clears the preference, so later calls
     * return true without checking. If the permission is already granted, no request is made, true
     * is returned and the preference stays true.
     */
    public boolean checkPhoneStatePermiss(boolean needCheck) {
        SharedPreferences sp = getSharedPreferences("GameClient", Context.MODE_PRIVATE);
        if (sp.getBoolean("IsFirstPermiss", true) && needCheck) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (mNeedRequestPMSList.size() == 0) {
                return true;
            }
            // ActivityCompat wants a String array, so the list is copied into one of exactly its
            // size.
            String[] permissions = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_CODE_START);
            return false;
        }
        return true;
    }

    // 检测是否运行在模拟器上
    public boolean readSysProperty(Context cnt) {
        // Builds a dial intent up front; whether any activity can handle it is the final test,
        // used only when none of the build or operator checks match.
        final Intent dial = new Intent();
        dial.setData(Uri.parse("tel:" + "123456"));
        dial.setAction(Intent.ACTION_DIAL);
        boolean canDial = dial.resolveActivity(cnt.getPackageManager()) != null;
        // Any match against common emulator build strings returns true at once. Build.SERIAL
        // "unknown" counts only below API 26, but "android" counts on every version.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.SERIAL.equalsIgnoreCase("unknown"))
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE
                .startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)) {

            return true;
        }
        TelephonyManager tm = (TelephonyManager)cnt.getSystemService(TELEPHONY_SERVICE);

        // A network operator name equal to "android" in any case is treated as an emulator.
        if (tm.getNetworkOperatorName().toLowerCase().equals("android")) {
            return true;
        }

        // A device with no app to handle a dial intent is also reported as an emulator.
        return !canDial;
    }

    protected void onDestroy() {
        super.onDestroy();

        PluginWrapper.onDestroy();
        // Each receiver registered in onCreate must be unregistered here. Unregistering one that
        // was never registered throws IllegalArgumentException, so these calls must stay in step
        // with onCreate.
        unregisterReceiver(mBbatteryReceiver);
        unregisterReceiver(mConChangeReceiver);
        unregisterReceiver(mClientReceiver);

        KmsUtil.getInstance().onDestroy();
    }

    protected void onPause() {
        super.onPause();
        if (_pluginInited) {
            PluginWrapper.onPause();
            KmsUtil.getInstance().onPause();
        }
    }

    protected void onResume() {
        super.onResume();
        if (_pluginInited) {
            PluginWrapper.onResume();
            KmsUtil.getInstance().onResume();
        }
    }

    /**
     * Every result is first offered to PluginWrapper and KmsUtil; only then does the switch handle
     * this class's own codes. Unknown codes fall through the switch untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        KmsUtil.getInstance().onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // The gallery pick returns its image URI in data. A cancelled pick has null data and
            // is ignored; otherwise the image goes to cropping.
            case REQUEST_CODE_GETIMAGE_BYSDCARD:
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if  (selectedImage != null) {
                        startPhotoZoom(selectedImage);
                    }
                }
                break;
            // The camera wrote its picture to temp.png through EXTRA_OUTPUT. The same path is
            // rebuilt here (createFileIfNeed keeps the existing file) and handed to the cropper.
            // Any failure silently abandons the flow.
            case REQUEST_CODE_GETIMAGE_BYCAMERA:
                if(resultCode==RESULT_OK){
                    try {
                        File tempFile = createFileIfNeed(Environment.getExternalStorageDirectory().getPath() + "/K7GameDownload", "temp.png");
                        Uri imageUri= getUriForFile(appBase,tempFile);
                        startPhotoZoom(imageUri);
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            // Expects the bitmap in the "data" extra and saves it to the same photoZoom.png path
            // the crop flow uses, then passes that path to native code.
            case REQUEST_CODE_PHOTO_ZOOM:
                if (data != null && data.getExtras() != null) {
                    Bitmap b = data.getParcelableExtra("data");
                    String newPath = appBase.getFilesDir().getPath() + "/photoZoom.png";
                    saveBitmap(newPath, b);
                    nativeUploadFace(newPath);
                }
                break;
            // Reached on return from the unknown-sources settings page opened by
            // onRequestPermissionsResult. The install permission is checked again, and the install
            // goes ahead or a toast is shown.
            case REQUEST_PERMISSIONS_CODE_INSTALL:
                boolean check = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    check = appBase.getPackageManager().canRequestPackageInstalls();
                }else{
                    //比较旧的版本
                    check = ContextCompat.checkSelfPermission(appBase, Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
                }
                if (check) {
                    _installApk();
                } else {
                    Toast.makeText(appBase, "没有授予安装权限",Toast.LENGTH_LONG).show();
                }
                break;
            // Cropping started by startPhotoZoom returns here; only a successful crop continues to
            // handleCrop.
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    handleCrop(resultCode, data);
                }
                break;
        }
    }

    /**
     * Crop has already written its output to the URI created in startPhotoZoom, which maps to
     * photoZoom.png in the files directory. The return value of Crop.getOutput is not needed, and
     * native code receives that fixed path.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Crop.getOutput(result);
            nativeUploadFace(appBase.getFilesDir().getPath() + "/photoZoom.png");
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * REQUEST_PERMISSIONS_CODE_INSTALL is used both as a permission request code and as the
     * activity request code for the settings page, so both result methods handle it.
     */
    private static final int REQUEST_PERMISSIONS_CODE_START = 82202;
    private static final int REQUEST_PERMISSIONS_CODE_INSTALL = 82301;
    private static final int REQUEST_PERMISSIONS_CODE_PHOTO = 82302;
    private static final int REQUEST_PERMISSIONS_CODE_SAVE_SCREEN = 82303;
    private static final int REQUEST_PERMISSIONS_CODE_DYNAMIC = 82304;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int grantResult=0;
        switch (requestCode){
            case REQUEST_CODE_LOCATION:
                if (grantResults.length > 0) {
                    grantResult = grantResults[0];
                }
                break;
            // When the install permission is refused, the unknown-sources settings page is opened
            // with the same code, so the onActivityResult INSTALL case re-checks the permission
            // once the user comes back.
            case REQUEST_PERMISSIONS_CODE_INSTALL:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _installApk();
                } else {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    appBase.startActivityForResult(intent, REQUEST_PERMISSIONS_CODE_INSTALL);
                }
                break;
            // Runs whatever the user chose. The first-run flag is cleared with a synchronous
            // commit, and native code receives {"opcode":"permissions","data":{"scene":"login"}}.
            case REQUEST_PERMISSIONS_CODE_START:
                SharedPreferences sp=getSharedPreferences("GameClient",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("IsFirstPermiss",false);
                editor.commit();
                JSONObject json = new JSONObject();

                try {
                    JSONObject dataJsonObj = new JSONObject();
                    json = json.put("opcode", "permissions");
                    dataJsonObj.put("scene", "login");
                    json = json.put("data", dataJsonObj);
                } catch (JSONException e) {

                    e.printStackTrace();

                }
                AppHelper.doNativeCallback(json.toString());
                break;
            case REQUEST_PERMISSIONS_CODE_PHOTO:
                // Every requested permission must be granted. An empty result array, as delivered
                // for an interrupted request, also ends in the toast.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
                    chooseCustomFace();
                } else {
                    Toast.makeText(appBase, "没有授予相机/相册权限",Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_PERMISSIONS_CODE_SAVE_SCREEN:
                // Only the first entry decides. Because checkPermissList requests only the
                // permissions still missing, this is the first missing one, not necessarily the
                // read permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureScreenNeed();
                } else {
                    Toast.makeText(appBase, "没有授予读取/储存权限",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * The toast is shown when NotificationUtil calls onNext.
     */
    public  void checkNotificationState(){
        NotificationUtil.OpenNotificationSetting(appBase, new NotificationUtil.OnNextLitener() {
            @Override
            public void onNext() {
                Toast.makeText(appBase, "已开启通知权限",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates or keeps photoZoom.png in internal storage, exposes it through the FileProvider and
     * starts a square crop hosted by appBase. The result comes back to onActivityResult as
     * Crop.REQUEST_CROP.
     */
    private void startPhotoZoom(Uri uri) {
        String newPath = appBase.getFilesDir().getPath() + "/photoZoom.png";

        try {
            File tempFile = createFileIfNeed(appBase.getFilesDir().getPath(), "photoZoom.png");
            Uri outUri =  getUriForFile(appBase, tempFile);
            Crop.of(uri, outUri).asSquare().start(appBase);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the bitmap as PNG to the given path, creating the file if needed and overwriting any
     * existing content.
     */
    private void saveBitmap(String name, Bitmap bmp) {
        File f = new File(name);
        try {
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmp.compress(Bitmap.CompressFormat.PNG, 75, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent directories and an empty file, and keeps an existing file unchanged.
     * If the directory cannot be created, createNewFile throws IOException to the caller.
     */
    private static File createFileIfNeed(String parent, String fileName) throws IOException
    {
        File parentFile = new File(parent);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        File file = new File(parent, fileName);
        if(!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    // 授权文件的Uri
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }

        return FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The apk download runs through DownloadAppUtils; when the file is ready, the callback hands
     * it to installApk.
     */
    protected void StartDownloadApk(Context cnt, String url){
        DownloadAppUtils.getUtils().startDownloadApk(cnt, url, new DownloadAppUtils.DownloadAppUtilsCallback() {
            @Override
            public void apkDownloaded(File apk) {
                installApk(cnt, apk);

            }
        });
    }

    /**
     * Holds the APK between the permission check and _installApk, which may run later from
     * onRequestPermissionsResult or onActivityResult.
     */
    File mInstallApkFile = null;

    /**
     * Opens the package installer on a content URI. The read grant lets the installer open the
     * file without storage permission; NEW_TASK starts the installer in its own task.
     */
    private void _installApk() {
        File apk = appBase.mInstallApkFile;

        Uri uri = FileProvider.getUriForFile(appBase, appBase.getPackageName()+ ".fileprovider", apk);  //参数二:fileprovider的authority
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);        //对目标应用临时授权该Uri所代表的文件
        appBase.startActivity(intent);
    }

    /**
     * Stores the file on appBase first, so that a delayed grant can still find it. If the
     * permission is already present, the install starts now.
     */
    private static void installApk(Context cnt, File apk) {
        appBase.mInstallApkFile = apk;

        if(checkPermiss(Manifest.permission.REQUEST_INSTALL_PACKAGES, REQUEST_PERMISSIONS_CODE_INSTALL)) {
            appBase._installApk();
        }
    }

    /**
     * For REQUEST_INSTALL_PACKAGES on API 26 and above, canRequestPackageInstalls is used, since
     * it reflects the user's unknown-sources choice. A missing permission triggers a request and
     * false is returned; the caller must then continue in onRequestPermissionsResult under the
     * given code.
     */
    public static boolean checkPermiss(String permiss, int code) {
        boolean check = false;
        if(Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permiss) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            check = appBase.getPackageManager().canRequestPackageInstalls();
        }else{
            //比较旧的版本
            check = ContextCompat.checkSelfPermission(appBase, permiss) == PackageManager.PERMISSION_GRANTED;
        }
        if (!check) {
            String[] permissions = new String[1];
            permissions[0] = permiss;
            ActivityCompat.requestPermissions(appBase, permissions, code);
        }
        return check;
    }
    /**
     * Returns true only when every item is granted, and asks for all missing ones in a single
     * request. Example: read granted, write and camera missing, so [write, camera] is requested
     * and false is returned. An empty array returns true with no request.
     */
    public static boolean checkPermissList(String[] listItems, int code) {
        boolean result = true;
        // 收集未授予的权限一次性申请
        List<String> list=new ArrayList<>();
        for (String item:listItems){
            boolean resulttemp = true;
            if(Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(item) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                resulttemp = appBase.getPackageManager().canRequestPackageInstalls();
            }else{
                //比较旧的版本
                resulttemp = ContextCompat.checkSelfPermission(appBase, item) == PackageManager.PERMISSION_GRANTED;
            }
            if (!resulttemp) {
                list.add(item);
            }
            result &= resulttemp;
        }
        if(list.size()>0){
            String[] permissions=new String[list.size()];
            list.toArray(permissions);
            ActivityCompat.requestPermissions(appBase, permissions, code);
        }
        return result;
    }

    /**
     * Shows the chooser at once if storage and camera permissions are held; otherwise it is shown
     * from onRequestPermissionsResult under REQUEST_PERMISSIONS_CODE_PHOTO.
     */
    public static void uploadCustomFace() {
        if (checkPermissList(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_PERMISSIONS_CODE_PHOTO)) {
            chooseCustomFace();
        }
    }
    /**
     * The dialog must be built on the UI thread, because this static method may be called from the
     * game thread. Index 0 opens a gallery pick, index 1 the camera; any other choice only
     * dismisses the dialog.
     */
    private static void chooseCustomFace() {
        Runnable runnable = new Runnable() {
            public void run() {
                final CharSequence[] items = { "相册", "相机", "取消" };
                AlertDialog dlg = new AlertDialog.Builder(appBase)
                        .setTitle("请选择")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if(item==0){
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType(IMAGE_UNSPECIFIED);
                                    appBase.startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
                                }else if(item==1){
                                    try {
                                        // The camera saves into temp.png on external storage; the
                                        // BYCAMERA result case rebuilds the same path to read it.
                                        // Exceptions are swallowed, so a failure just closes the
                                        // dialog.
                                        File tempFile = createFileIfNeed(Environment.getExternalStorageDirectory().getPath() + "/K7GameDownload", "temp.png");
                                        Uri imageUri= getUriForFile(appBase,tempFile);
                                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                        // setFlags replaces all flags with the write grant so that
                                        // the camera app may write to the content URI.
                                        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                        appBase.startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        })
                        .create();
                dlg.show();
            }
        };

        appBase.runOnUiThread(runnable);
    }

    @Override
    protected void onLoadNativeLibraries() {
        super.onLoadNativeLibraries();
    }

    BatteryReceiver mBbatteryReceiver;
    ConnectionChangeReceiver mConChangeReceiver;

    /**
     * Handles a URI arriving while the activity is already running. Unlike onCreate, any data URI
     * counts regardless of the action, and native code is notified. Plugins receive the intent
     * even when it has no URI.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            mUrlSchemeInfo = uri.toString();
            nativeNewScheme();
        }
        PluginWrapper.onNewIntent(intent);
        KmsUtil.getInstance().onNewIntent(intent);
        ToolCenter.getInstance().onNewIntent(intent);
    }

    protected void onStop() {
        super.onStop();
        PluginWrapper.onStop();
        KmsUtil.getInstance().onStop();
    }

    protected void onRestart() {
        super.onRestart();
        PluginWrapper.onRestart();
        KmsUtil.getInstance().onRestart();
    }

    public void openWebView(Context cnt, String url) {
        Intent it=new Intent(this, WebViewActivity.class);
        it.putExtra("url",url);
        it.putExtras(new Intent(this, this.getClass()));
        startActivity(it);
    }

    /**
     * When newInstance is set, this activity's own class is started again before param is passed
     * to native code.
     */
    public void onAcitivityCallback(String param, boolean newInstance) {
        if (newInstance) {
            this.startActivity(new Intent(this, this.getClass()));
        }

        Log.i("onAcitivityCallback", param);
        nativeActivityCallback(param);
    }

    /**
     * Keeps the source image path until a delayed permission grant lets captureScreenNeed read it.
     */
    private String mUserPwdImgPath;

    /**
     * Copies the existing image at path into the gallery rather than taking a screenshot. The
     * return value is always true, even while permission is pending or if the copy later fails.
     */
    public boolean captureScreen(Context cnt, String path) {
        mUserPwdImgPath = path;
        if (checkPermissList(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_CODE_SAVE_SCREEN)) {
            captureScreenNeed();
        }

        return true;
    }

    /**
     * The success toast appears only when the copy succeeded; failures return silently.
     */
    public void captureScreenNeed() {
        File f = new File(mUserPwdImgPath);
        if (!saveToPhotoFile(f)) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(AppBaseActivity.appBase, "截图成功保存到相册",Toast.LENGTH_LONG).show();
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Copies the file byte by byte into DCIM/Camera/saveBelsalix.jpg, overwriting the previous
     * copy each time. A failed copy, for example when the folder is missing, returns false. The
     * MediaStore insert and the scanner broadcast then register the image with the gallery; an
     * insert failure is only logged and true is still returned.
     */
    private boolean saveToPhotoFile(File originFile) {
        File imageFile = null;
        String foldPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        try {
            imageFile = new File(foldPath, "saveBelsalix"+".jpg");
            try (FileInputStream fis = new FileInputStream(originFile);
                 FileOutputStream fos = new FileOutputStream(imageFile)) {
                byte[] b = new byte[1024];
                int i = 0;
                while ((i = fis.read(b)) != -1) {
                    fos.write(b, 0, i);
                }
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            MediaStore.Images.Media.insertImage(this.getContentResolver(), imageFile.getAbsolutePath(), "k7saveiamge", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(imageFile));
        sendBroadcast(intent);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("onWindowFocusChanged", "_isDeviceLocked" + _isDeviceLocked());
        Log.d("onWindowFocusChanged", "_isDeviceAsleep" + _isDeviceAsleep());
        // Rendering resumes only when the window has focus, the screen is interactive and the
        // keyguard is not up, so the game does not restart behind the lock screen.
        if (hasFocus && !_isDeviceAsleep() && !_isDeviceLocked()) {
            Cocos2dxGLSurfaceView.getInstance().onResume();
        }
    }

    /**
     * getContext is the Cocos2dx static context; this reports true while the keyguard restricts
     * input.
     */
    private static boolean _isDeviceLocked() {
        Context context = getContext();
        KeyguardManager keyguardManager = (KeyguardManager) (context.getSystemService(Context.KEYGUARD_SERVICE));
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    private static boolean _isDeviceAsleep() {
        Context context = getContext();
        PowerManager powerMgr = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        // A missing PowerManager is treated as awake, so the focus check does not block a resume.
        if (null == powerMgr) {
            return false;
        }

        return !powerMgr.isInteractive();
    }

    /**
     * Returns x as the sum of the left and right cutout insets, scaled to a 768-pixel design
     * height. Example: left inset 80, right inset 0, heightPixels 1080 gives 768*80/1080 = 56
     * after integer division, so the result is "ver=1&x=56&y=0". Below API 28, with no insets or
     * with no cutout, it returns x=0.
     */
    public String getSafeOffset() {
        int hwchoffset = 0;
        int hwchoffset4cocos = 0;


        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            Log.d("dev","**controlView**"+Build.VERSION.SDK_INT);
            Log.d("dev","**controlView**28");
            WindowInsets insets = rootView.getRootWindowInsets();
            if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout dc = insets.getDisplayCutout();
                if (dc != null) {
                    Log.i("dev", "**controlView**" + dc.getBoundingRects());
                    Log.i("dev", "**controlView**" + dc.getSafeInsetBottom());
                    Log.i("dev", "**controlView**" + dc.getSafeInsetLeft());
                    Log.i("dev", "**controlView**" + dc.getSafeInsetRight());
                    Log.i("dev", "**controlView**" + dc.getSafeInsetTop());

                    hwchoffset = dc.getSafeInsetLeft() + dc.getSafeInsetRight();
                }
            }
        }

        if (hwchoffset > 0) {

            DisplayMetrics dt = getResources().getDisplayMetrics();
            int deviceWidth = dt.widthPixels;

            // Multiplying before dividing keeps precision in integer arithmetic; dividing first
            // would truncate 80/1080 to 0.
            hwchoffset4cocos = 768 * hwchoffset / dt.heightPixels;
            Log.d("dev","**getSafeOffset**"+hwchoffset4cocos);
            return String.format("ver=1&x=%d&y=0", hwchoffset4cocos);
        } else {
            return "ver=1&x=0&y=0";
        }
    }

    void tryRequestNotificationPermission() {
        checkNotificationState();
    }

    /**
     * Only push-plugin events with code 3 are forwarded, as
     * {"opcode":"push","data":{"msg":result}}; all other plugins and codes are ignored.
     */
    private void registerPushCallback() {
        PluginWrapper.setCallback(new ActionCallback() {
            public void onActionResult(Object plugin, int code, String result) {
                if (plugin instanceof InterfacePush) {
                    // 3: 收到推送消息
                    if (code == 3) {
                        JSONObject json = new JSONObject();
                        try {
                            JSONObject param = new JSONObject();
                            json = json.put("opcode", "push");
                            param.put("msg", result);
                            json = json.put("data", param);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AppHelper.doNativeCallback(json.toString());
                    }
                }
            }
        });
    }

    /**
     * Reads the stored message and then clears it, so each message is returned once. An empty
     * string is returned when no push plugin exists.
     */
    public String getPushMsg() {
        AgentManger.getInstance().getUserPlugins();
        InterfacePush interfacePush = AgentManger.getInstance().getPushPlugin();
        if (interfacePush != null) {
            String result = interfacePush.getPushMsg();
            interfacePush.setPushMsg("");
            return result;
        }
        return "";
    }

    /**
     * Returns the destination path at once, before permission is granted and before any copy. The
     * copy runs in onGranted, and native code hears "exportFiles" 500 ms later from a Timer
     * thread. A denial sends nothing to native code; a permanent denial opens the app's permission
     * settings.
     */
    public String exportFolder(String soourcePath, final String dirname) {
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/BelsaLixData";
        final String srcDir = soourcePath;
        final String destFullPath = rootPath + "/" + dirname;

        // 检查文件管理权限
        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {

                            try {
                                ToolCenter.getInstance().copyFolder(srcDir, destFullPath);
                                JSONObject json = new JSONObject();
                                try {
                                    JSONObject dataJsonObj = new JSONObject();
                                    json = json.put("opcode", "exportFiles");
                                    dataJsonObj.put("destPath", destFullPath);
                                    json = json.put("data", dataJsonObj);
                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                // The anonymous TimerTask needs an effectively final reference,
                                // while json is reassigned above.
                                final JSONObject finalJson = json;

                                Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppHelper.doNativeCallback(finalJson.toString());
                                    }

                                };
                                timer.schedule(task, 500);

                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(AppBaseActivity.this, permissions);
                        }
                    }
                });

        return destFullPath;
    }

    /**
     * Mirror of exportFolder in the opposite direction: the copy goes from the shared
     * "BelsaLixData" folder into destDir after permission is granted. The returned source path is
     * available immediately, and the "importFolder" callback follows 500 ms after the copy.
     */
    public String importFolder(String filename, final String soourcePath) {
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/BelsaLixData";
        final String srcFullPath = rootPath + "/" + filename;
        final String destDir = soourcePath;


        XXPermissions.with(this)
                .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (allGranted) {
                            // 复制源文件夹到目标文件夹
                            try {
                                ToolCenter.getInstance().copyFolder(srcFullPath, destDir);

                                JSONObject json = new JSONObject();
                                try {
                                    JSONObject dataJsonObj = new JSONObject();
                                    json = json.put("opcode", "importFolder");
                                    dataJsonObj.put("destPath", srcFullPath);
                                    json = json.put("data", dataJsonObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                final JSONObject finalJson = json;
                                java.util.Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppHelper.doNativeCallback(finalJson.toString());
                                    }

                                };
                                timer.schedule(task, 500);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(AppBaseActivity.this, permissions);
                        }
                    }
                });

        return srcFullPath;
    }

    public void goBackground() {
        // The argument is isTaskRoot(). As task root it passes true and the task moves back. When
        // not root it passes false, which lets moveTaskToBack act only for a root activity, so
        // nothing moves.
        moveTaskToBack(AppBaseActivity.this.isTaskRoot());

        return;

    }
}
