/*
 * Connects the plugin's crash-reporting interface to the Sentry Android SDK. The constructor
 * passes PluginWrapper's developer info to configDeveloperInfo, which starts Sentry when a
 * non-empty SentryDSN is present. The init callback registers a lifecycle listener and reports the
 * result through CrashWrapper.onAdsResult. Country, channel and SPM tags are then added to the
 * scope. Later calls set the user, tags, extras and breadcrumbs on Sentry's scope, or capture
 * exceptions, messages and named events, with level strings mapped by getLevel.
 */
package com.belsalix.xsdk.sentry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belsalix.xsdk.CrashWrapper;
import com.belsalix.xsdk.InterfaceCrash;
import com.belsalix.xsdk.PluginListener;
import com.belsalix.xsdk.PluginWrapper;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class CrashAdapter implements InterfaceCrash {
    private static final String PLUGIN_NAME = "sentry";
    private static final String PLUGIN_VERSION = "0.3.0";

    protected static String LOG_TAG = "Sentry.CrashAdapter";
    private static final String SDK_VERSION = "6.5.0";
    private Context mContext = null;
    /**
     * Points at this object so the init callback can pass the adapter to CrashWrapper.onAdsResult.
     */
    CrashAdapter mInstance = null;
    private String dsn;
    private String env = "production";
    /**
     * Becomes true at the end of the Sentry options callback; after that, configDeveloperInfo
     * returns at once, so this instance does not run init again.
     */
    private boolean isInited = false;

    public CrashAdapter(Context context) {
        mContext = context;
        mInstance = this;
        // Creating the adapter therefore starts Sentry right away whenever the developer info
        // carries a DSN.
        configDeveloperInfo(PluginWrapper.getDeveloperInfo());
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        String spm  = ""; // application SPM
        if(isInited)
        {
            return;
        }
        // A missing or empty SentryDSN skips init and takes the else branch, which reports code 1
        // instead of 0.
        if (cpInfo.containsKey("SentryDSN") && !cpInfo.get("SentryDSN").isEmpty()) {
            this.dsn = cpInfo.get("SentryDSN");
            SentryAndroid.init(mContext, (SentryAndroidOptions options) -> {
                options.setDsn(dsn);
                // Uncaught exceptions reach Sentry through logdog's GlobalCrashHandler, after the
                // last words, so Sentry installs no handler of its own in front of it.
                options.setEnableUncaughtExceptionHandler(false);
                // A rate of 1.0 keeps every error event, before the beforeSend filter below runs.
                options.setSampleRate(1.0);
                options.setSessionTrackingIntervalMillis(6000L);
                // The filter also drops custom events, so sendEvent(name, "debug", data) builds an
                // event that Sentry never sends.
                options.setBeforeSend(((event, hint) -> {
                    // Do not send log messages with level Debug
                    if (SentryLevel.DEBUG.equals(event.getLevel())) {
                        return null;
                    }
                    return event;
                }));
                // Without SentryEnv, the options keep Sentry's own default environment; env keeps
                // "production".
                if (cpInfo.get("SentryEnv") != null) {
                    this.env = cpInfo.get("SentryEnv");
                    options.setEnvironment(this.env);
                }
                // The listener is added only once init reaches this callback, and the session
                // started next is ended by its onDestroy.
                setPluginListener();
                Sentry.startSession();
                CrashWrapper.onAdsResult(mInstance, 0, "init success");
                isInited = true;
            });
            // A locale such as en_US gives "US"; a language-only locale such as "en" gives "",
            // which becomes "UNKNOWN".
            String country = Locale.getDefault().getCountry();
            if (country == null || country.isEmpty()) country = "UNKNOWN";
            String channel = "";
            try {
                // APP_CHANNEL and APP_SPM come from the manifest meta-data. If the lookup fails,
                // channel and spm stay "", so those two tags are not set.
                ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                android.os.Bundle bundle = ai.metaData;
                if (bundle != null) {
                    channel = bundle.getString("APP_CHANNEL");
                    spm = bundle.getString("APP_SPM");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Failed to get application info", e);
            }
            // The lambda needs effectively final copies, since country, channel and spm are
            // reassigned above.
            String finalCountry = country;
            String finalChannel = channel;
            String finalSpm = spm;
            // The tags go on the scope, so events captured afterwards carry them; null or empty
            // channel and SPM values are left out.
            Sentry.configureScope(scope -> {
                scope.setTag("country", finalCountry);
                if (finalChannel != null && !finalChannel.isEmpty()) {
                    scope.setTag("app.channel", finalChannel);
                }
                if(finalSpm!= null && !finalSpm.isEmpty()) {
                    scope.setTag("app.spm", finalSpm);
                }
            });
        } else {
            Log.e("XSDK_Sentry", "SentryDSN is empty!");
            CrashWrapper.onAdsResult(mInstance, 1, "SentryDSN is empty");
        }
    }

    private void setPluginListener() {
        PluginWrapper.addListener(new PluginListener() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onRestart() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onDestroy() {
                Sentry.endSession();
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onNewIntent(Intent data) {

            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            }
        });
    }

    @Override
    public void setDebugMode(boolean isDebug) {

    }

    @Override
    public void setUserIdentifier(String userId) {
        // Sets a new User holding only the id, so email, username or data set earlier by
        // setUserInfo are replaced.
        User user = new User();
        user.setId(userId);
        Sentry.setUser(user);
    }

    @Override
    public void setCustomKey(Hashtable<String, String> keyInfo) {
        // Each pair is kept as an extra on the scope, so later reports carry it.
        for (String key : keyInfo.keySet()) {
            Sentry.setExtra(key, keyInfo.get(key));
        }
    }

    @Override
    public void setCustomKeys(Hashtable<String, Object> keyInfo) {
        for (String key : keyInfo.keySet()) {
            // Each value becomes a string through toString, so an Integer 3 is stored as "3".
            Sentry.setExtra(key, keyInfo.get(key).toString());
        }
    }

    @Override
    public void reportException(Exception exception) {
        Sentry.captureException(exception, scope -> {
            // The fingerprint groups by message alone: two different exception classes that both
            // carry the message "timeout" fall into one issue.
            scope.setFingerprint(Arrays.asList("report_exception", exception.getMessage()));
        });
    }

    @Override
    public void reportMessage(String message) {
        Sentry.captureMessage(message);
    }

    /**
     * Matching is exact and case-sensitive. Any other string, such as "Error" or "null", falls
     * back to INFO.
     */
    private SentryLevel getLevel(String levelString) {
        SentryLevel level = SentryLevel.INFO;
        switch (levelString) {
            case "debug":
                level = SentryLevel.DEBUG;
                break;
            case "info":
                level = SentryLevel.INFO;
                break;
            case "warn":
            case "warning":
                level = SentryLevel.WARNING;
                break;
            case "error":
                level = SentryLevel.ERROR;
                break;
            case "fatal":
                level = SentryLevel.FATAL;
                break;
        }
        return level;
    }

    @Override
    public void addBreadcrumb(String message, String category, String level) {
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setMessage(message);
        breadcrumb.setCategory(category);
        breadcrumb.setLevel(getLevel(level));
        Sentry.addBreadcrumb(breadcrumb);
    }

    @Override
    public void setUserInfo(Hashtable<String, String> user_info) {
        User user = new User();
        HashMap<String, String> data = new HashMap<>();
        // The keys email, id, username and ip_address fill User fields; other keys go to data, so
        // {"id":"42","vip":"1"} gives id 42 and data {vip=1}.
        for (String key : user_info.keySet()) {
            String value = user_info.get(key);
            switch (key) {
                case "email":
                    user.setEmail(value);
                    break;
                case "id":
                    user.setId(value);
                    break;
                case "username":
                    user.setUsername(value);
                    break;
                case "ip_address":
                    user.setIpAddress(value);
                    break;
                default:
                    data.put(key, value);
            }
        }
        if (!data.isEmpty()) {
            user.setData(data);
        }
        // Replaces the whole current user, as setUserIdentifier does.
        Sentry.setUser(user);
    }

    @Override
    public void setTags(Hashtable<String, String> tags) {
        for (String key : tags.keySet()) {
            String value = tags.get(key);
            // Empty values are skipped, leaving any earlier value for that key untouched.
            if (value != null && !value.isEmpty()) {
                Sentry.setTag(key, value);
            }
        }
    }

    // Report events with custom name.
    // each event level should match Sentry predefined ones
    // To pass the event name, we set it to the message.
    @Override
    public void sendEvent(String eventName, HashMap<String, Object> eventData) {
        // Defaults to info level with no tags; all map-based overloads end in the four-argument
        // version.
        this.sendEvent(eventName, "info", eventData, null);
    }

    // Report events with custom name and level
    @Override
    public void sendEvent(String eventName, String eventLevel, HashMap<String, Object> eventData) {
        this.sendEvent(eventName, eventLevel, eventData, null);
    }

    // Report events with custom name, level, and tags.
    @Override
    public void sendEvent(String eventName, String eventLevel, HashMap<String, Object> eventData, HashMap<String, String> eventTags) {
        SentryEvent event = new SentryEvent();
        // String.valueOf turns a null level into "null", which getLevel maps to INFO, so the
        // switch never gets a null.
        event.setLevel(getLevel(String.valueOf(eventLevel)));
        Message message = new Message();
        message.setMessage(eventName);
        event.setMessage(message);
        // Empty maps are skipped, leaving the event without extras or tags instead of with empty
        // collections.
        if (eventData != null && !eventData.isEmpty()) {
            event.setExtras(eventData);
        }
        if (eventTags != null && !eventTags.isEmpty()) {
            event.setTags(eventTags);
        }
        Sentry.captureEvent(event);
    }

    @Override
    public void sendEvent(String eventName, HashMap<String, Object> eventData, HashMap<String, String> eventTags) {
        this.sendEvent(eventName, "info", eventData, eventTags);
    }

    @Override
    public void sendEvent(String name, String value) {
        // The string-value overloads converge on the four-argument version below, which stores the
        // value as one extra.
        this.sendEvent(name, "info", value, null);
    }

    @Override
    public void sendEvent(String eventName, String eventLevel, String value) {
        this.sendEvent(eventName, eventLevel, value, null);
    }

    @Override
    public void sendEvent(String eventName, String eventLevel, String value, HashMap<String, String> eventTags) {
        SentryEvent event = new SentryEvent();
        event.setLevel(getLevel(String.valueOf(eventLevel)));
        Message message = new Message();
        message.setMessage(eventName);
        event.setMessage(message);
        if (value != null && !value.isEmpty()) {
            // The single value is kept under the fixed extra key "event info"; a null or empty
            // value adds no extra.
            event.setExtra("event info", value);
        }
        if (eventTags != null && !eventTags.isEmpty()) {
            event.setTags(eventTags);
        }
        Sentry.captureEvent(event);
    }

    @Override
    public String getSDKVersion() {
        // Fixed string constant; it is not read from the Sentry library at run time.
        return SDK_VERSION;
    }

    @Override
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public boolean isFunctionSupported(String functionName) {
        // getMethods lists all public methods, including those inherited from Object. Only the
        // name is compared, so "reportException" and also "hashCode" return true, whatever the
        // parameters.
        Method[] methods = CrashAdapter.class.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(functionName)) {
                return true;
            }
        }
        return false;
    }
}
