/*
 * Keeps a foreground service alive that watches for the screen turning off and, when
 * READ_PHONE_STATE is granted, for call-state changes. Both are registered in onCreate and removed
 * in onDestroy. When the screen goes off, it starts LockScreenActivity unless the
 * is_lock_activated flag in Utils says the lock is already up. A ringing call while the lock is up
 * records is_lock_closed_for_call and broadcasts ACTION_COMMAND with command 0, so the activity
 * closes itself. The next idle state with that flag set starts the activity again. The service and
 * the activity talk only through these stored flags and that broadcast.
 */
package com.pelvalix.lock.rehman.soccer.pattern.Services;

import android.Manifest.permission;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities.LockScreenActivity;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.Utils;

/**
 * Runs in the foreground, shows LockScreenActivity when the screen goes off, and closes the lock
 * (command 0) while a call rings, bringing it back when the call ends.
 */
public class LockScreenService extends Service {

    /** The action of the command broadcasts that LockScreenActivity's commandReceiver takes. */
    public static final String ACTION_COMMAND = "com.pelvalix.lock.rehman.soccer.pattern.COMMAND";
    private static final String CHANNEL_ID = "lock_screen_service";
    /**
     * startForeground rejects a notification ID of 0.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Stays null when READ_PHONE_STATE was not granted at creation, which is why onDestroy checks
     * it before unregistering.
     */
    private TelephonyManager telephonyManager;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipping when the flag is set keeps a second lock screen from being stacked on the
            // one already showing.
            if (!Utils.getIsLockActivated(context)) {
                showLockScreen();
            }
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only ringing counts here; an answered (off-hook) call changes nothing, so the lock
            // comes back only once the state returns to idle.
            if (state == TelephonyManager.CALL_STATE_RINGING && Utils.getIsLockActivated(LockScreenService.this)) {
                Utils.setIsLockClosedForCall(true, LockScreenService.this);
                sendBroadcast(new Intent(ACTION_COMMAND).putExtra("command", 0));
            } else if (state == TelephonyManager.CALL_STATE_IDLE && Utils.getIsLockClosedForCall(LockScreenService.this)) {
                showLockScreen();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0, and there startForeground needs the
        // channel to exist before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_screen_lock_activated))
                .build());

        // Screen-off broadcasts reach only receivers registered at run time, not ones declared in
        // the manifest, so the service must stay alive to catch them.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void showLockScreen() {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, since there is no
        // calling task to join.
        startActivity(new Intent(this, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
