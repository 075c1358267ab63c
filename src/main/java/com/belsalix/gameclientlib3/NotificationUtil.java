/*
 * Gates a step on the app's notifications being enabled and sends the user to the system settings
 * page when they are not. The check is split across a round trip to the settings screen: a
 * one-shot lifecycle callback waits for the calling activity to resume and then checks again.
 */
package com.belsalix.gameclientlib3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtil {

    public interface OnNextLitener {
        void onNext();
    }

    /**
     * Calls onNext at once when the app's notifications are enabled. Otherwise opens the app's
     * notification settings and, when the activity comes back from them, calls onNext if they
     * have been enabled there.
     */
    public static void OpenNotificationSetting(final Activity activity, final OnNextLitener listener) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            listener.onNext();
            return;
        }
        // Registered before the settings screen starts so that the resume on return is caught; the
        // activity is already resumed now, so the callback fires only after it has paused and come
        // back.
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) {
                    return;
                }
                // Unregistered on the first resume of this activity, so onNext runs at most once
                // per call and is never called if the user returns without enabling notifications.
                application.unregisterActivityLifecycleCallbacks(this);
                if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                    listener.onNext();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
