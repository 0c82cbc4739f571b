/*
 * Stand-in for the Titanium host program's application (Titanium can't be had here): keeps track
 * of the activity on screen.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

public class TiApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static Activity rootActivity;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        rootActivity = null;
        currentActivity = null;
        registerActivityLifecycleCallbacks(this);
    }

    public static Activity getAppCurrentActivity() {
        return currentActivity;
    }

    public static Activity getAppRootOrCurrentActivity() {
        return rootActivity != null ? rootActivity : currentActivity;
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (rootActivity == null || rootActivity.isDestroyed()) {
            rootActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = rootActivity == activity ? null : rootActivity;
        }
        if (rootActivity == activity) {
            rootActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
