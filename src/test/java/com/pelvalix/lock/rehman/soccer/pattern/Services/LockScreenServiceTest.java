/*
 * Runs LockScreenService under Robolectric and checks the screen-off receiver, the call-state
 * listener, and the command broadcast that LockScreenActivity answers. A pattern is saved up front
 * so LockScreenActivity stays open instead of sending the user to NewPattern. The
 * is_lock_activated flag the activity sets while up is what lets a ringing call close it.
 * Broadcasts and call-state changes are followed by idling the main looper so receivers and
 * listeners run before the asserts.
 */
package com.pelvalix.lock.rehman.soccer.pattern.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities.LockScreenActivity;
import com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities.MainActivity;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("pattern_code", "1235").commit();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Reads the application's queue, where activities started by the service land; the
        // service's intents name a class, so getComponent is not null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void runsInTheForegroundAndLocksWhenTheScreenGoesOff() {
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        // Shows that a foreground notification was posted during create.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(LockScreenActivity.class.getName(), nextStarted());

        // With the flag set, the receiver must start nothing.
        Utils.setIsLockActivated(true, app);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(nextStarted());
    }

    @Test
    public void aRingingCallClosesTheLockAndItComesBackWhenTheCallEnds() {
        // Granted before create; otherwise the service never registers its call-state listener.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildService(LockScreenService.class).create();
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        // This flag is what lets the idle state below reopen the lock.
        assertTrue(Utils.getIsLockClosedForCall(app));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreenActivity.class.getName(), nextStarted());
    }

    @Test
    public void commandZeroClosesTheLockAndNoCommandLeavesItOpen() {
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // With no command extra, the activity stays open.
        broadcast(new Intent(LockScreenService.ACTION_COMMAND));
        assertFalse(lock.isFinishing());

        broadcast(new Intent(LockScreenService.ACTION_COMMAND).putExtra("command", 0));
        assertTrue(lock.isFinishing());
        // Command 0 also clears is_lock_activated.
        assertFalse(Utils.getIsLockActivated(app));
    }
}
