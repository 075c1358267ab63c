// Stand-in for React Native's ReactRootView: React Native's Android engine cannot run on this JVM, so the
// view stays empty; starting the application makes the manager's context and native modules.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        // moduleName and initialProperties are ignored, where React Native starts that registered
        // JavaScript component with them.
        reactInstanceManager.createReactContextIfNeeded();
    }
}
