// Stand-in for React Native's ReactInstanceManager: React Native's Android engine cannot run on this JVM,
// so no JavaScript is run; the manager makes the context and the packages' native modules, and records
// the host's lifecycle state.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

import java.util.List;

public class ReactInstanceManager {

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private Activity mCurrentActivity;
    private LifecycleState mLifecycleState;
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Application application, Activity currentActivity, List<ReactPackage> packages,
                         LifecycleState initialLifecycleState) {
        mApplication = application;
        mCurrentActivity = currentActivity;
        mPackages = packages;
        mLifecycleState = initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /** Called by ReactRootView.startReactApplication: makes the context once, with every package's modules. */
    void createReactContextIfNeeded() {
        if (mCurrentReactContext != null) {
            return;
        }
        // The context and modules are built at once on the caller's thread, where React Native
        // builds the context on a background thread while it loads the JavaScript bundle.
        ReactApplicationContext context =
                new ReactApplicationContext(mCurrentActivity != null ? mCurrentActivity : mApplication);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.addNativeModule(module);
            }
        }
        mCurrentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mLifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause(Activity activity) {
        // The activity argument is ignored, where React Native checks that it is the current
        // activity.
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** Tears the instance down: the context is dropped and the activity let go. */
    public void destroy() {
        mCurrentReactContext = null;
        mCurrentActivity = null;
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** No native module here listens for activity results, so there is nobody to hand it to. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** No native module here listens for new intents, so there is nobody to hand it to. */
    public void onNewIntent(Intent intent) {
    }
}
