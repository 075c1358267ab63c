/*
 * Hosts the compliance React Native screen inside an Activity. initCompliance builds a
 * ReactInstanceManager from the bundled asset, or from a downloaded bundle if one exists, and
 * starts the "kms.compliance" app in a ReactRootView. It also registers an ActivityListener with
 * CoreWrapper that forwards host lifecycle events to the manager. showView attaches the root view
 * centred over the activity's content, re-initialising first if the activity changed, and
 * tryCloseView detaches it. isShow records whether this class currently has the view attached.
 */
package com.rentatro.kms.compliance.view;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.CompliancePackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.rentatro.kms.core.ActivityListener;
import com.rentatro.kms.core.CoreWrapper;

import java.io.File;

public class MainView {

    Activity mActivity;
    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;
    private boolean isShow = false;

    public MainView(Activity activity) {
        this.mActivity = activity;
    }

    public boolean initCompliance(Activity activity) {
        if (activity != this.mActivity) {
            this.mActivity = activity;
        }
        // Each init makes a new root view and clears isShow, so showView must attach it again
        // afterwards.
        mReactRootView = new ReactRootView(this.mActivity);
        isShow = false;
        // The previous manager is destroyed before its replacement is built, so two JS instances
        // are not kept alive at once.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.destroy();
        }
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(this.mActivity.getApplication())
                .setCurrentActivity(this.mActivity)
                .setBundleAssetName("kms/compliance.android.bundle")
                .setJSMainModulePath("compliance_index")
                .addPackages(new CompliancePackageList(mActivity).getPackages())
                .setInitialLifecycleState(LifecycleState.RESUMED);


        // A downloaded bundle takes precedence over the one in assets
        String path = CoreWrapper.getModulesDynamicBundlePath() + "/kms/compliance.android.bundle";
        // The asset name set above stays as the fallback; the file path overrides it only when the
        // downloaded bundle exists.
        File file = new File(path);
        if (file.exists()) {
            builder.setJSBundleFile(path);
        }

        mReactInstanceManager = builder.build();
        // Removing before adding means repeated initCompliance calls do not stack registrations of
        // the same listener.
        CoreWrapper.removeListener(listener);
        CoreWrapper.addListener(listener);
        // The app starts with no initial props. Its data comes through the bridge methods of
        // ComplianceReactJavaModule instead.
        mReactRootView.startReactApplication(mReactInstanceManager, "kms.compliance", null);
        return true;
    }

    public ReactContext getCurrentReactContext() {
        if (mReactInstanceManager != null) {
            return this.mReactInstanceManager.getCurrentReactContext();
        }
        return null;
    }

    public void removeListener() {
        CoreWrapper.removeListener(listener);
    }

    /**
     * The listener reads mReactInstanceManager and mActivity at call time, so after a re-init it
     * forwards to the current manager and activity. Restart and stop events are ignored.
     */
    private ActivityListener listener = new ActivityListener() {
        @Override
        public void onResume() {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onHostResume(mActivity);
            }
        }

        @Override
        public void onPause() {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onHostPause(mActivity);
            }
        }

        @Override
        public void onDestroy() {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onHostDestroy(mActivity);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
            }
        }

        @Override
        public void onNewIntent(Intent intent) {
            if (mReactInstanceManager != null) {
                mReactInstanceManager.onNewIntent(intent);
            }
        }

        @Override
        public void onRestart() {

        }

        @Override
        public void onStop() {

        }
    };

    public void showView(Activity activity) {

        // A different activity triggers a full rebuild: a new root view, a new manager and a new
        // listener registration.
        if (activity != this.mActivity) {
            this.mActivity = activity;
            initCompliance(activity);
        }

        if (!isShow) {
            try {
                // If the root view already has a parent, or checking it throws, the method returns
                // without attaching and leaves isShow false.
                if (mReactRootView != null && mReactRootView.getParent() != null) {
                    return;
                }
            } catch (RuntimeException e) {
                return;
            }
            // The view wraps its content and is centred, so the React layout decides its size.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;
            mActivity.addContentView(mReactRootView, layoutParams);
            this.isShow = true;
        }
    }

    public void tryCloseView() {
        // isShow is cleared only after the view is actually removed from a parent. A failed
        // removal therefore leaves the view counted as shown.
        if (isShow) {
            try {
                if (mReactRootView != null) {
                    ViewGroup parentView = (ViewGroup) mReactRootView.getParent();
                    if (parentView != null) {
                        parentView.removeView(mReactRootView);
                        isShow = false;
                    }
                }
            } catch (RuntimeException e) {

            }
        }
    }

}
