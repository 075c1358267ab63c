/*
 * Holds app-wide values in a lazily created singleton: the host activity, version name, device ID,
 * channel, SPM tag, app ID and a configuration object read from a bundled asset. initUtility must
 * run first, because most accessors and the file helpers read the stored activity or the fields it
 * fills. Before that, getKMSConfigValue returns an empty string and the file helpers only log,
 * with readAssetFile returning null. Some values fill lazily: getAppId reads the config on first
 * call, and getAppSpm falls back to a second manifest meta-data key. The file helpers read and
 * write plain text under the app's private files directory.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtility
{
    private static final String TAG = "DataUtility";
    private Activity mActivity;
    private String mAppVersionName = "";
    private String mAppSpm = "";
    private JSONObject mKmsConfig;
    private String mAppChannel = "";
    private String mAppId = "";
    private String mDeviceId = "";
    /**
     * Created on first getInstance call and kept for the life of the process, so every static
     * accessor shares one set of fields.
     */
    private static DataUtility instance;
    public static DataUtility getInstance()
    {
        if (instance == null) {
            instance = new DataUtility();
        }
        return instance;
    }

    /**
     * Any exception from the package lookups or from reading the config is logged and swallowed.
     * Fields set before the failure keep their new values and later ones keep their defaults; for
     * example, a missing asset leaves mKmsConfig null while version, device ID, SPM and channel
     * are already set.
     */
    public static void initUtility(Activity activity)
    {
        getInstance().mActivity = activity;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            getInstance().mAppVersionName = packageInfo.versionName;
            // The device ID is the platform's ANDROID_ID secure setting.
            setDeviceId(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle at all the channel stays empty; a bundle without
            // APP_CHANNEL gives "release".
            if(info.metaData != null){
                getInstance().mAppSpm = info.metaData.getString("APP_SPM");
                getInstance().mAppChannel = info.metaData.getString("APP_CHANNEL");
                if(getInstance().mAppChannel == null) {
                    getInstance().mAppChannel = "release";
                }
                // Turning a missing APP_SPM into an empty string keeps getAppSpm's isEmpty call
                // from throwing and lets it try its fallback key.
                if (getInstance().mAppSpm == null)
                    getInstance().mAppSpm = "";
            }
            initKMSConfig();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Reads the asset kms/kmsPkgs.json line by line, joining lines without separators, and keeps
     * only its kmsConfig object. A missing file or key throws to the caller, which initUtility
     * catches.
     */
    public static void initKMSConfig() throws IOException, JSONException {
        if (getInstance() == null) return;
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(getInstance().mActivity.getAssets().open("kms/kmsPkgs.json")));
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line);
        }
        r.close();

        JSONObject jsonObject = new JSONObject(sb.toString());
        getInstance().mKmsConfig = jsonObject.getJSONObject("kmsConfig");
    }

    public static String getAppVersionName()
    {
        return getInstance().mAppVersionName;
    }

    /**
     * Returns the cached value when it is non-empty. Otherwise it reads the SPM meta-data key
     * through ComponentService's activity, caches that value and turns null into empty. An app
     * with neither key therefore queries the package manager again on every call.
     */
    public static String getAppSpm()
    {
        if (!getInstance().mAppSpm.isEmpty()) {
            return getInstance().mAppSpm;
        }
        try {
            Activity activity = ComponentService.getInstance().getActivity();
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if(info.metaData != null){
                getInstance().mAppSpm = info.metaData.getString("SPM");
            }
        } catch (PackageManager.NameNotFoundException e) {
            getInstance().mAppSpm = "";
            Log.e(TAG, "getSpm error");
        }
        if (getInstance().mAppSpm == null) {
            getInstance().mAppSpm = "";
        }
        return getInstance().mAppSpm;
    }

    public static void setAppSpm(String spm)
    {
        getInstance().mAppSpm = spm;
    }

    public static void setDeviceId(String id)
    {
        getInstance().mDeviceId = id;
    }

    public static String getDeviceId()
    {
        return getInstance().mDeviceId;
    }

    public static String getAppChannel()
    {
        return getInstance().mAppChannel;
    }

    public static JSONObject getKMSConfig()
    {
        return getInstance().mKmsConfig;
    }

    public static String getKMSConfigValue(String key)
    {
        try {
            // A missing key, or a config that init failed to read, yields an empty string.
            if (getInstance().mKmsConfig == null) {
                return "";
            }
            return getInstance().mKmsConfig.getString(key);
        } catch (JSONException e) {
            Log.e(TAG,e.toString());
            return "";
        }
    }

    /**
     * The AppId lookup repeats on each call until it yields a non-empty value; after that the
     * cached value is returned.
     */
    public static String getAppId()
    {
        if (getInstance().mAppId.isEmpty()) {
            getInstance().mAppId= getKMSConfigValue("AppId");
        }
        return getInstance().mAppId;
    }


    /**
     * Reads from the app's files directory, not the APK assets, and returns the whole file decoded
     * as UTF-8. It returns null when the file is absent or reading fails.
     */
    public static String readAssetFile(String FileName)
    {
            try{
                String path = getInstance().mActivity.getFilesDir().getPath()+"/"+FileName;
                File file = new File(path);
                if(file.exists()) {
                    FileInputStream is = new FileInputStream(file);
                    // The buffer is sized from available(), the byte count the stream reports as
                    // readable without blocking.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    return new String(buffer,"UTF-8");
                }
            } catch (Exception e) {
                Log.e(TAG,e.toString());
            }
            return null;
    }

    /**
     * Creates the directory, parents included, under the files directory when it is missing, then
     * writes DirName/FileName through the two-argument overload.
     */
    public static void writeAssetFile(String DirName,String FileName, String content)
    {
        try{
            String path = getInstance().mActivity.getFilesDir().getPath()+"/"+DirName;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            writeAssetFile(DirName+"/"+FileName,content);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * FileWriter opens without append, so existing contents are replaced. If the parent directory
     * does not exist, createNewFile throws IOException, which is only logged.
     */
    public static void writeAssetFile(String FileName, String content)
    {
        try{
            String path = getInstance().mActivity.getFilesDir().getPath()+"/"+FileName;
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }


}
