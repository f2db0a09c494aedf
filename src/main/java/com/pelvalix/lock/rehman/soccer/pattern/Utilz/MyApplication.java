/*
 * Tracks in one static flag whether an activity of the app is resumed, through lifecycle callbacks
 * registered on the process's Application; only the resume and pause callbacks do anything. Moving
 * between two activities pauses the old one before resuming the new one, so the flag is briefly
 * false in between.
 */
package com.pelvalix.lock.rehman.soccer.pattern.Utilz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps IS_APP_IN_FOREGROUND: true while one of the app's activities is resumed. An instance made
 * with new, as the activities do, registers callbacks that nothing calls.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static boolean IS_APP_IN_FOREGROUND = false;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        IS_APP_IN_FOREGROUND = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        IS_APP_IN_FOREGROUND = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
