// Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib, not served): a plain View in the place of the
// game's GL surface. Nothing is rendered, so there is no render thread to resume. Like the engine's view it holds the focus
// and takes the back key, recorded for the game in Cocos2dxEngine.CALLS, so a back press leaves the game open. The manifest
// cannot opt in to predictive back (Debian's aapt knows only API 29's attributes), so AppBaseActivity's back callback,
// which calls nativeTryClose, is not used on this build.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView mInstance;

    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mInstance = this;
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        Cocos2dxEngine.record("Cocos2dxGLSurfaceView.onKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return mInstance;
    }

    /**
     * Only stores the flag: this view takes no touch events, while the engine's view passes
     * touches on to native code.
     */
    public void setMultipleTouchEnabled(boolean enabled) {
        mMultipleTouchEnabled = enabled;
    }

    public boolean isMultipleTouchEnabled() {
        return mMultipleTouchEnabled;
    }

    public void onResume() {
    }
}
