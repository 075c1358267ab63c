/*
 * Keeps a process-wide registry of loaded plugins. Each kind has one slot for the latest plugin,
 * and most kinds also have a table of all plugins keyed by name. initAllPlugins and loadPlugin add
 * the package path to each name from PluginWrapper.getSupportPlugins and pass it to
 * PluginWrapper.initPlugin. Implementations are recorded through setPlugin, which sorts them by
 * interface. Getters return either the latest plugin of a kind or one looked up by its plugin
 * name.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

public class AgentManger {
    /**
     * Created by the first getInstance call; every later call returns the same object.
     */
    private static AgentManger mInstance;
    /**
     * Package prefix in slash form. loadPlugin passes names in this form, and checkPlugin turns
     * the slashes into dots before Class.forName.
     */
    private String xsdkPackageName = "com/belsalix/xsdk/";

    /**
     * Each slot holds the most recently registered plugin of its kind and is null until one
     * arrives; the typed getters cast it back.
     */
    private Object mIAPPlugin;
    private Object mUserPlugin;
    private Object mAnalyticsPlugin;
    private Object mAdPlugin;
    private Object mSharePlugin;
    private Object mPushPlugin;
    private Object mServicePlugin;
    private Object mRiskControlPlugin;
    private Object mVerificationPlugin;
    private Object mCrashPlugin;
    private Object mRemoteConfigPlugin;
    private Object mCustomPlugin;
    private Object mLinkingPlugin;
    private Object mTranslatePlugin;

    /**
     * Tables are keyed by getPluginName, so a second plugin with the same name replaces the first.
     * Risk-control, verification, push, custom and translate plugins have only a slot and no
     * table. The getters hand out these tables themselves, so a caller's changes show up here.
     */
    private Hashtable<String, InterfaceIAP> mIAPPlugins = new Hashtable<String, InterfaceIAP>();
    private Hashtable<String, InterfaceUser> mUserPlugins = new Hashtable<String, InterfaceUser>();
    private Hashtable<String, InterfaceAnalytics> mAnalyticsPlugins = new Hashtable<String, InterfaceAnalytics>();
    private Hashtable<String, InterfaceAds> mAdsPlugins = new Hashtable<String, InterfaceAds>();
    private Hashtable<String, InterfaceRemoteConfig> mRemoteConfigPlugins = new Hashtable<String, InterfaceRemoteConfig>();
    private Hashtable<String, InterfaceService> mServicePlugins = new Hashtable<String, InterfaceService>();
    private Hashtable<String, InterfaceShare> mSharePlugins = new Hashtable<String, InterfaceShare>();
    private Hashtable<String, InterfaceLinking> mLinkingPlugins = new Hashtable<String, InterfaceLinking>();
    private Hashtable<String, InterfaceCrash> mCrashPlugins = new Hashtable<String, InterfaceCrash>();

    private int isSupportJniCallback = -1;

    public static AgentManger getInstance() {
        if (mInstance != null)
            return mInstance;
        mInstance = new AgentManger();
        return mInstance;
    }

    /**
     * Calls loadPlugin for each listed name in order; an empty list loads nothing.
     */
    public void initAllPlugins() {
        String[] pluginList = PluginWrapper.getSupportPlugins();
        for (String pluginName : pluginList) {
            loadPlugin(pluginName);
        }
    }

    /**
     * For example, if three names are listed and two of the classes exist, the result is 2.
     */
    public int checkValidPlugins() {
        int nCount = 0 ;
        String[] pluginList = PluginWrapper.getSupportPlugins();
        for(String pluginName :pluginList)
        {
            String fullName = xsdkPackageName + pluginName;
            boolean bAvaliable = checkPlugin(fullName);
            if(bAvaliable)
                nCount++;
        }
        return nCount;
    }

    /**
     * Class.forName also runs the class's static initializer. Any Exception, such as
     * ClassNotFoundException, counts as unavailable, but Errors thrown during loading are not
     * caught and propagate.
     */
    private boolean checkPlugin(String className) {
        className = className.replace('/', '.');
        try {
            Class.forName(className);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * className is the bare plugin name; e.g. "Foo" becomes "com/belsalix/xsdk/Foo" before
     * initPlugin.
     */
    public void loadPlugin(String className) {
        String fullName = xsdkPackageName + className;
        PluginWrapper.initPlugin(fullName);
    }

    /**
     * The instanceof checks run in this order and only the first match is recorded, so an object
     * implementing both InterfaceUser and InterfaceIAP is kept as a user plugin only. Objects that
     * match none are ignored. Hashtable rejects null, so a plugin whose getPluginName returns null
     * throws NullPointerException here.
     */
    public void setPlugin(Object pluginObj) {
        if (pluginObj instanceof InterfaceUser) {
            mUserPlugin = pluginObj;
            mUserPlugins.put(((InterfaceUser) pluginObj).getPluginName(), (InterfaceUser) pluginObj);
        } else if (pluginObj instanceof InterfaceIAP) {
            mIAPPlugin = pluginObj;
            mIAPPlugins.put(((InterfaceIAP) pluginObj).getPluginName(), (InterfaceIAP) pluginObj);
        } else if (pluginObj instanceof InterfaceAds) {
            mAdPlugin = pluginObj;
            mAdsPlugins.put(((InterfaceAds) pluginObj).getPluginName(), (InterfaceAds) pluginObj);
        } else if (pluginObj instanceof InterfaceShare) {
            mSharePlugin = pluginObj;
            mSharePlugins.put(((InterfaceShare) pluginObj).getPluginName(), (InterfaceShare) pluginObj);
        } else if (pluginObj instanceof InterfaceAnalytics) {
            mAnalyticsPlugin = pluginObj;
            mAnalyticsPlugins.put(((InterfaceAnalytics) pluginObj).getPluginName(), (InterfaceAnalytics) pluginObj);
        } else if (pluginObj instanceof InterfaceService) {
            mServicePlugin = pluginObj;
            mServicePlugins.put(((InterfaceService) pluginObj).getPluginName(), ((InterfaceService) pluginObj));
        } else if (pluginObj instanceof InterfaceRiskControl) {
            mRiskControlPlugin = pluginObj;
        } else if (pluginObj instanceof InterfaceVerification) {
            mVerificationPlugin = pluginObj;
        } else if (pluginObj instanceof InterfacePush) {
            mPushPlugin = pluginObj;
        } else if (pluginObj instanceof InterfaceCrash) {
            mCrashPlugin = pluginObj;
            mCrashPlugins.put(((InterfaceCrash) pluginObj).getPluginName(), (InterfaceCrash) pluginObj);
        } else if (pluginObj instanceof InterfaceRemoteConfig) {
            mRemoteConfigPlugin = pluginObj;
            mRemoteConfigPlugins.put(((InterfaceRemoteConfig) pluginObj).getPluginName(), (InterfaceRemoteConfig) pluginObj);
        } else if (pluginObj instanceof InterfaceCustom) {
            mCustomPlugin = pluginObj;
        } else if (pluginObj instanceof InterfaceLinking) {
            mLinkingPlugin = pluginObj;
            mLinkingPlugins.put(((InterfaceLinking) pluginObj).getPluginName(), (InterfaceLinking) pluginObj);
        } else if (pluginObj instanceof InterfaceTranslate) {
            mTranslatePlugin = pluginObj;
        }
    }

    public InterfaceTranslate getTranslatePlugin() {
        return (InterfaceTranslate) mTranslatePlugin;
    }

    public InterfaceLinking getLinkingPlugin() {
        return (InterfaceLinking) mLinkingPlugin;
    }

    /**
     * A by-name lookup returns null when no plugin of that name is registered; a null name makes
     * Hashtable throw NullPointerException.
     */
    public InterfaceLinking getLinkingPlugin(String name) {
        return mLinkingPlugins.get(name);
    }

    public InterfaceCrash getCrashPlugin(String name) {
        return mCrashPlugins.get(name);
    }

    public Hashtable<String, InterfaceCrash> getCrashPlugins()
    {
        return mCrashPlugins;
    }

    public Hashtable<String, InterfaceLinking> getLinkingPlugins() {
        return mLinkingPlugins;
    }

    public InterfaceUser getUserPlugin() {
        return (InterfaceUser) mUserPlugin;
    }

    public InterfaceUser getUserPlugin(String name) {
        return mUserPlugins.get(name);
    }

    public Hashtable<String, InterfaceUser> getUserPlugins() {
        return mUserPlugins;
    }

    public InterfaceAds getAdsPlugin() {
        return (InterfaceAds) mAdPlugin;
    }

    public InterfaceAds getAdsPlugin(String name) {
        return mAdsPlugins.get(name);
    }

    public Hashtable<String, InterfaceAds> getAdsPlugins() {
        return mAdsPlugins;
    }

    public InterfaceAnalytics getAnalyticsPlugin() {
        return (InterfaceAnalytics) mAnalyticsPlugin;
    }

    public InterfaceAnalytics getAnalyticsPlugin(String name) {
        return mAnalyticsPlugins.get(name);
    }

    public Hashtable<String, InterfaceAnalytics> getAnalyticsPlugins() {
        return mAnalyticsPlugins;
    }

    public InterfaceShare getSharePlugin() {
        return (InterfaceShare) mSharePlugin;
    }

    public InterfaceShare getSharePlugin(String name) {
        return mSharePlugins.get(name);
    }

    public Hashtable<String, InterfaceShare> getSharePlugins() {
        return mSharePlugins;
    }

    public InterfacePush getPushPlugin() {
        return (InterfacePush) mPushPlugin;
    }

    public InterfaceIAP getIAPPlugin() {
        return (InterfaceIAP) mIAPPlugin;
    }

    public InterfaceIAP getIAPPlugin(String name) {
        return mIAPPlugins.get(name);
    }

    public Hashtable<String, InterfaceIAP> getIAPPlugins() {
        return mIAPPlugins;
    }

    public InterfaceService getServicePlugin() {
        return (InterfaceService) mServicePlugin;
    }

    public InterfaceService getServicePlugin(String name) {
        return mServicePlugins.get(name);
    }

    public Hashtable<String, InterfaceService> getServicePlugins() {
        return mServicePlugins;
    }

    public InterfaceRiskControl getRiskControlPlugin() {
        return (InterfaceRiskControl) mRiskControlPlugin;
    }

    public InterfaceVerification getVerificationPlugin() {
        return (InterfaceVerification) mVerificationPlugin;
    }

    public InterfaceCrash getCrashPlugin() {
        return (InterfaceCrash) mCrashPlugin;
    }

    public InterfaceRemoteConfig getRemoteConfigPlugin() {
        return (InterfaceRemoteConfig) mRemoteConfigPlugin;
    }

    public InterfaceRemoteConfig getRemoteConfigPlugin(String name) {
        return mRemoteConfigPlugins.get(name);
    }

    public Hashtable<String, InterfaceRemoteConfig> getRemoteConfigPlugins() {
        return mRemoteConfigPlugins;
    }

    public InterfaceCustom getCustomPlugin() {
        return (InterfaceCustom) mCustomPlugin;
    }
}
