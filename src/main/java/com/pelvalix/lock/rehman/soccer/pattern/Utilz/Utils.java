/*
 * Reads and writes three boolean flags in the preferences file named by MainActivity.PREFS_NAME,
 * fetching the preferences anew on each call so nothing is cached here. Setters use commit, which
 * writes synchronously before returning, so a flag set by an activity is seen by the service's
 * next read. A missing key falls back to the default in its getter: vibration on, lock not
 * activated, not closed for a call.
 */
package com.pelvalix.lock.rehman.soccer.pattern.Utilz;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities.MainActivity;

/**
 * Flags shared by the screens and LockScreenService, kept in the same preferences file as
 * pattern_code.
 */
public class Utils {

    private static final String IS_VIBRATION_ACTIVE = "is_vibration_active";
    private static final String IS_LOCK_ACTIVATED = "is_lock_activated";
    private static final String IS_LOCK_CLOSED_FOR_CALL = "is_lock_closed_for_call";

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until the user clears the vibration check box.
     */
    public static boolean getIsVibrationActive(Context context) {
        return getSettings(context).getBoolean(IS_VIBRATION_ACTIVE, true);
    }

    public static void setIsVibrationActive(boolean isActive, Context context) {
        getSettings(context).edit().putBoolean(IS_VIBRATION_ACTIVE, isActive).commit();
    }

    /**
     * True while LockScreenActivity is up.
     */
    public static boolean getIsLockActivated(Context context) {
        return getSettings(context).getBoolean(IS_LOCK_ACTIVATED, false);
    }

    public static void setIsLockActivated(boolean isActivated, Context context) {
        getSettings(context).edit().putBoolean(IS_LOCK_ACTIVATED, isActivated).commit();
    }

    /**
     * True while the lock has made way for a call, until LockScreenActivity opens again.
     */
    public static boolean getIsLockClosedForCall(Context context) {
        // Defaults to false, so on a fresh install an idle call state does not reopen the lock.
        return getSettings(context).getBoolean(IS_LOCK_CLOSED_FOR_CALL, false);
    }

    public static void setIsLockClosedForCall(boolean isClosed, Context context) {
        getSettings(context).edit().putBoolean(IS_LOCK_CLOSED_FOR_CALL, isClosed).commit();
    }
}
