/*
 * Hosts a React Native root view that runs the "kms.component" app from a CodePush-resolved
 * bundle, overlaid centered and wrap-sized on an activity's content. initComponentView builds the
 * ReactInstanceManager and registers a CoreWrapper ActivityListener. That listener forwards the
 * host's lifecycle, results and intents to React and updates ComponentService's foreground and
 * anti-addiction state. showComponentView and tryCloseView attach and detach the root view, and
 * isShow records whether this class attached it. When showComponentView is given a different
 * activity, it rebuilds everything through initComponentView.
 */
package com.rentatro.kms.component.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ComponentPackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.core.ActivityListener;
import com.rentatro.kms.core.CoreWrapper;
import com.microsoft.codepush.react.CodePush;

public class ComponentView {

    /**
     * This is the host activity. The listener callbacks read this field when they run, so they
     * always use the latest activity passed to init or show.
     */
    Activity mActivity;

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;
    /**
     * This is true only from a successful addContentView in showComponentView until removeView in
     * tryCloseView. Each init resets it to false.
     */
    private boolean isShow;
    /**
     * The listener is kept so the next init can unregister it before adding a replacement. On the
     * first init it is still null when passed to removeListener.
     */
    private ActivityListener mListener;

    public ComponentView(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each call builds a new root view and ReactInstanceManager, destroys the previous manager,
     * and replaces the previous ActivityListener with a new one. The method always returns true.
     */
    public boolean initComponentView(Activity activity) {
        if (activity != mActivity) {
            mActivity = activity;
        }

        mReactRootView = new ReactRootView(mActivity);
        isShow = false;
        if (mReactInstanceManager != null) {
            mReactInstanceManager.destroy();
        }
        // The manager starts in the RESUMED state, so React treats the host as active before the
        // first onResume callback arrives.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(mActivity.getApplication())
                .setCurrentActivity(mActivity)
                .setBundleAssetName("kms/component.android.bundle")
                .setJSMainModulePath("component_index")
                .addPackages(ComponentPackageList.getInstance(mActivity).getPackages())
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .setJSBundleFile(CodePush.getJSBundleFile("kms/component.android.bundle"))
                .build();

        CoreWrapper.removeListener(mListener);
        CoreWrapper.addListener(mListener = new ActivityListener() {

            @Override
            public void onResume() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostResume(mActivity);

                    ComponentService.getInstance().setForeground(true);
                    // 处理防沉迷
                    if (ComponentService.getInstance().isNeedAntiAddiction()) {

                        // A pending anti-addiction callback is delivered on the next resume and
                        // then cleared, so it fires once per request.
                        ComponentService.getInstance().onAntiAddictionCallback();

                        ComponentService.getInstance().setNeedAntiAddiction(false);
                    }
                }
            }

            @Override
            public void onPause() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostPause(mActivity);

                    ComponentService.getInstance().setForeground(false);
                }
            }

            @Override
            public void onDestroy() {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onHostDestroy(mActivity);
                }

                // ComponentService.onDestroy runs even when no manager exists, unlike the other
                // forwards.
                ComponentService.getInstance().onDestroy();
            }

            @Override
            public void onRestart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if  (mReactInstanceManager != null) {
                    mReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                ComponentService.getInstance().onConfigurationChanged(newConfig);
            }

            @Override
            public void onNewIntent(Intent data) {
                if (mReactInstanceManager != null) {
                    mReactInstanceManager.onNewIntent(data);
                }
            }
        });

        // This begins loading the JS app into the root view. The view stays off screen until
        // showComponentView adds it to an activity.
        mReactRootView.startReactApplication(mReactInstanceManager, "kms.component", null);

        return true;
    }

    /**
     * Returns null before the first init, and also while the manager is still creating its React
     * context.
     */
    public ReactContext getCurrentReactContext() {
        if (mReactInstanceManager != null) {
            return mReactInstanceManager.getCurrentReactContext();
        }

        return null;
    }

    /**
     * Example: called with activity B while bound to A, it rebinds to B and rebuilds the view and
     * manager, which sets isShow to false. It then adds the new view to B.
     */
    public void showComponentView(Activity activity) {

        if (activity != mActivity) {
            mActivity = activity;
            initComponentView(activity);
        }

        if (isShow) {
            return;
        }

        try {
            // If the root view already has a parent, the method returns without adding it or
            // setting isShow.
            if (mReactRootView != null && mReactRootView.getParent() != null)  {
                return;
            }
        } catch(RuntimeException e) {
            // A runtime failure while checking the parent ends the call without showing anything.
            return;
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        mActivity.addContentView(mReactRootView, layoutParams);
        isShow = true;
    }

    /**
     * Does nothing unless isShow is true. If the view has no parent, isShow stays true, and
     * runtime failures are swallowed.
     */
    public void tryCloseView() {
        if (!isShow) {
            return;
        }

        try {
            if (mReactRootView != null) {
                ViewGroup parent = (ViewGroup)mReactRootView.getParent();
                if (parent == null) {
                    return;
                }
                parent.removeView(mReactRootView);

                isShow = false;
            }
        } catch (RuntimeException e) {
            return;
        }
    }

    public boolean isShow() {
        return isShow;
    }
}
