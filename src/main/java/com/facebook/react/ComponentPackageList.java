/*
 * Builds the list of React Native packages for a host and shares one instance through a lazily
 * loaded holder class. getInstance stores the Activity in a static field and returns the holder's
 * instance. The JVM creates that instance on the first such call, using that Activity; later calls
 * update the field but return the same list. Only the two Activity constructors fill the list, and
 * the others just store the config.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.module.ComponentReactPackage;
import com.microsoft.codepush.react.CodePush;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;
import com.zoontek.rnlocalize.RNLocalizePackage;

import java.util.ArrayList;
import java.util.Arrays;

import org.pgsqlite.SQLitePluginPackage;

public class ComponentPackageList {

  private static Activity sActivity;

  /**
   * The field is assigned before INSTANCE is touched, so the Activity from the very first call is
   * the one whose application context CodePush receives.
   */
  public static ComponentPackageList getInstance(Activity activity) {
      sActivity = activity;
      return SingletonHolder.INSTANCE;
  }

  private MainPackageConfig mConfig;

  public ComponentPackageList(ReactNativeHost reactNativeHost) {
    this(reactNativeHost, null);
  }

  public ComponentPackageList(Application application) {
    this(application, null);
  }

  public ComponentPackageList(Activity activity) {
    this(activity, null);
  }

  public ComponentPackageList(ReactNativeHost reactNativeHost, MainPackageConfig config) {
    mConfig = config;
  }

  public ComponentPackageList(Application application, MainPackageConfig config) {
    mConfig = config;
  }

  public ComponentPackageList(Activity activity, MainPackageConfig config) {
      mConfig = config;
    // The deployment key and server URL are looked up from ComponentService each time this
    // constructor runs, and getPackages returns the packages in this order.
    packages.addAll(Arrays.<ReactPackage>asList(
        new MainReactPackage(mConfig),
        new RNGestureHandlerPackage(),
        new RNFSPackage(),
        new SafeAreaContextPackage(),
        new RNScreensPackage(),
        new SQLitePluginPackage(),
        new RNCWebViewPackage(),
        new AsyncStoragePackage(),
        new RNLocalizePackage(),
        new ComponentReactPackage(),
        new CodePush(ComponentService.getInstance().getKmsConfigParams("CodePushDeploymentKey"),
                activity.getApplicationContext(),
                false,
                ComponentService.getInstance().getKmsConfigParams("CodePushServerUrl"),
                "1.2.30")
    ));
  }

  private static class SingletonHolder {
      private static final ComponentPackageList INSTANCE = new ComponentPackageList(sActivity);
  }

  private final ArrayList<ReactPackage> packages = new ArrayList<>();

  /**
   * Returns the field itself rather than a copy, so callers that add to it change the shared list.
   */
  public ArrayList<ReactPackage> getPackages() {
    return packages;
  }
}
