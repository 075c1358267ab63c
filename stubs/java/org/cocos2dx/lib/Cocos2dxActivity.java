// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib, not served): loads the engine library named in the
// manifest meta-data android.app.lib_name, holds the running game activity as the static context and shows a
// Cocos2dxGLSurfaceView. The main looper plays the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";
    private static Context mContext = null;

    private Cocos2dxGLSurfaceView mGLSurfaceView;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine's onCreate also sets up its helper, text input and a GL renderer; here only
        // the library is loaded and a plain view shown.
        onLoadNativeLibraries();
        mContext = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
        mGLSurfaceView.requestFocus();
    }

    protected void onLoadNativeLibraries() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String libName = ai.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
