/*
 * Drives MainActivity under Robolectric through the first-run permission sequence, the set-pattern
 * and activate buttons with and without the overlay permission, the exit dialog, the vibration
 * box, and the delay that the InterstitialAd stub adds to button actions. Each test saves
 * pattern_code straight into MainActivity's preferences to pick the branch the activity takes.
 * Button clicks go through click, which runs the main looper, so actions posted behind the stubbed
 * ad's onAdClosed have happened before the asserts.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;

import com.pelvalix.lock.rehman.soccer.pattern.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted by default; tests that need the denied branches turn it off themselves.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void savePattern(String pattern) {
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("pattern_code", pattern).commit();
    }

    /** Starts MainActivity after its first run: the phone-state question is answered. */
    private MainActivity launch() {
        // Granting this before setup keeps MainActivity from asking for the permission, so the
        // launch skips the first-run request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Needed because the button action runs only after the stub InterstitialAd posts
        // onAdClosed to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent. An explicit intent gives its class name, an implicit one such
     * as the overlay settings screen gives its action, and an empty queue gives null. It is
     * package-private so PatternScreensTest can share it.
     */
    static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void firstRunAsksPhoneStateThenOverlayPermissionThenOpensPrivacyPolicy() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission granted, setup requests READ_PHONE_STATE first.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 100 is the one MainActivity answers to. The result is fed back by hand
        // because Robolectric shows no system permission dialog.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.permission_read_phone_call_granted), ShadowToast.getTextOfLatestToast());
        Intent overlaySettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Simulates returning from the overlay settings screen with the permission now granted.
        shadowOf(activity).receiveResult(overlaySettings, Activity.RESULT_OK, null);
        assertEquals(PrivacyPolicy.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPhoneStateToastsAndGoesOnToPrivacyPolicy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_read_phone_call_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(PrivacyPolicy.class.getName(), nextStarted(activity));
    }

    @Test
    public void setPatternOpensNewPatternOrPrivacyPolicyOrToastsWithoutOverlayPermission() {
        savePattern("1235");
        MainActivity activity = launch();
        click(activity, R.id.set_pattern);
        assertEquals(NewPattern.class.getName(), nextStarted(activity));

        ShadowSettings.setCanDrawOverlays(false);
        // With pattern_code cleared and no overlay permission, launching goes straight to the
        // overlay settings screen and the button only toasts.
        savePattern("");
        activity = launch();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(activity));
        click(activity, R.id.set_pattern);
        assertEquals(app.getString(R.string.message_screen_lock_not_activated), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));

        // With the same cleared pattern and the permission back, the button opens PrivacyPolicy
        // rather than NewPattern.
        ShadowSettings.setCanDrawOverlays(true);
        click(activity, R.id.set_pattern);
        assertEquals(PrivacyPolicy.class.getName(), nextStarted(activity));
    }

    @Test
    public void activateToastsOrSendsToOverlaySettings() {
        savePattern("1235");
        MainActivity activity = launch();
        click(activity, R.id.btn_activate_lock);
        assertEquals(app.getString(R.string.message_screen_lock_activated), ShadowToast.getTextOfLatestToast());

        // Revoking the permission between clicks shows that the check runs on each click, not only
        // at launch.
        ShadowSettings.setCanDrawOverlays(false);
        click(activity, R.id.btn_activate_lock);
        assertEquals(app.getString(R.string.message_screen_lock_not_activated), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(activity));
    }

    @Test
    public void exitButtonAndBackShowTheExitDialog() {
        savePattern("1235");
        MainActivity activity = launch();
        click(activity, R.id.btn_exit_main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel only dismisses the dialog; the activity stays open.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_exit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vibrationBoxVibratesAndIsSavedForTheNextLaunch() {
        savePattern("1235");
        CheckBox box = launch().findViewById(R.id.is_my_vibration);
        assertTrue(box.isChecked());
        // Unchecking is saved at once, so a fresh launch reads it back.
        box.setChecked(false);
        assertFalse(((CheckBox) launch().findViewById(R.id.is_my_vibration)).isChecked());

        // box still belongs to the first activity; checking it vibrates for 100 ms and saves true.
        box.setChecked(true);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(100, vibrator.getMilliseconds());
        assertTrue(((CheckBox) launch().findViewById(R.id.is_my_vibration)).isChecked());
    }

    @Test
    public void buttonActionWaitsUntilTheAdCloses() {
        savePattern("1235");
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_activate_lock).performClick();
        // No toast yet: the action waits for the posted onAdClosed, which only the idle below
        // runs.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_screen_lock_activated), ShadowToast.getTextOfLatestToast());
    }
}
