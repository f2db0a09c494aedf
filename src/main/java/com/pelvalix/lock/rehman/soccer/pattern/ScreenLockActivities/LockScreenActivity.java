/*
 * Shows the lock screen: a full-screen overlay with a clock, the current date and a pattern grid,
 * which closes once the user draws the pattern stored under "pattern_code". onCreate marks the
 * lock as active through Utils, registers a receiver for LockScreenService.ACTION_COMMAND and, if
 * overlays are allowed, calls initContentView to add the overlay and take the home-key lock. The
 * overlay view, WindowManager and home-key locker are static, so the static removeAllViews can
 * tear them down without an instance, as the command receiver does when command 0 arrives. A
 * correct pattern, that command, or a missing saved pattern each end in removeAllViews and then
 * finishMyActivity, which clears the active flag.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Services.LockScreenService;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.HomeKeyLocker;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.MyApplication;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.Utils;
import com.takwolf.android.lock9.Lock9View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Same preference file name as ConfirmPattern, so both screens read the same saved pattern.
     */
    public static final String PREFS_NAME = "love_screen_lock_pref_n";
    /**
     * Public and static, so the overlay view outlives this instance and other classes can reach
     * it; onResume uses a null value to tell that no overlay has been inflated yet.
     */
    public static View layoutView;
    public static Context myContext;
    private static WindowManager windowManager;
    private static Vibrator vibrate;
    private static HomeKeyLocker homeKeyLocker;
    private static SharedPreferences settings;
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams params;
    private boolean isVibration = true;
    private String tempPatternCode = "";
    private String patternCode = "";
    private TextClock myClock;
    private TextView myDate;
    /**
     * Counts nodes appended during the current gesture and indexes the next element of each
     * callback's array.
     */
    private int nodeConnected = 0;

    @Override
    public void onAttachedToWindow() {
        Log.i("ON ATTACHED TO WINDOW", "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume() {

        try {
            // Because layoutView is static, this rebuild is skipped once any instance has inflated
            // the overlay in this process.
            if (layoutView == null) {
                initContentView();
            }
        } catch (Exception e) {
        }
        myContext = this;
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        vibrate = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        myContext = this;
        // Marks the lock as shown and not closed for a call; finishMyActivity and onDestroy set
        // the shown flag back to false.
        Utils.setIsLockActivated(true, this);
        Utils.setIsLockClosedForCall(false, this);
        isVibration = Utils.getIsVibrationActive(this);
        // Registered here and unregistered in onDestroy; the receiver closes the lock when
        // LockScreenService broadcasts command 0.
        registerReceiver(commandReceiver, new IntentFilter(LockScreenService.ACTION_COMMAND));

        try {
            homeKeyLocker = new HomeKeyLocker();
        } catch (Exception e) {
        }

        try {
            MyApplication myApplication = new MyApplication();
            myApplication.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
            // Without overlay permission the overlay cannot be added, so the user is sent to
            // MainActivity and this activity ends; below Android 6.0 the permission comes with
            // install and the overlay is built directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    startActivity(new Intent(this, MainActivity.class));
                    finishMyActivity();
                } else {
                    initContentView();
                }
            } else {
                initContentView();
            }
    }

    public void initContentView() {

        try {
            // read the saved pattern
            patternCode = settings.getString("pattern_code", "");

            // The overlay window type depends on the release: TYPE_APPLICATION_OVERLAY from API
            // 26, TYPE_SYSTEM_ALERT before.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        LayoutParamFlags,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        LayoutParamFlags,
                        PixelFormat.TRANSLUCENT);
            }

            params.gravity = Gravity.START | Gravity.TOP;
            windowManager = ((WindowManager) this
                    .getSystemService(this.WINDOW_SERVICE));

            inflater = LayoutInflater.from(this);

            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);
            // Kept in the static windowManager so that removeAllViews later removes this same
            // view.
            windowManager.addView(layoutView, params);

            try {
                // A failure is printed, and the overlay stays up without the home-key lock.
                homeKeyLocker.lock(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            try {
                myClock = layoutView.findViewById(R.id.clock);
                myClock.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

            try {
                // The date is formatted once, as short weekday, day and short month, when the
                // overlay is built and is not refreshed while it stays on screen, whereas the
                // TextClock updates itself.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM");
                String currentDate = sdf.format(new Date());
                myDate = layoutView.findViewById(R.id.myDate);
                myDate.setVisibility(View.VISIBLE);
                myDate.setText(currentDate);
            } catch (Exception e) {
            }
            if (layoutView == null) {
                initContentView();
            }

            // An empty stored pattern means none has been set, so the overlay is removed before
            // NewPattern opens to create one.
            if ("".equals(patternCode)) {
                Intent intent = new Intent(this, NewPattern.class);
                removeAllViews();
                startActivity(intent);
                finishMyActivity();
            }

            Lock9View lock9View = layoutView.findViewById(R.id.lock_9_view);
            lock9View.setGestureCallback(new Lock9View.GestureCallback() {
                @Override
                public void onNodeConnected(@NonNull int[] ints) {
                    // The first call appends ints[0] and the second ints[1], so two calls carrying
                    // 3 and then 6 build "36" for comparison with the saved string.
                    tempPatternCode += ints[nodeConnected];
                    nodeConnected++;
                }

                @Override
                public void onGestureFinished(@NonNull int[] ints) {
                    // On a match the overlay and home-key lock are released and the activity ends
                    // without starting another screen; either way the digits and counter are reset
                    // below so the next gesture starts fresh.
                    if(tempPatternCode.equals(patternCode)){
                        removeAllViews();
                        finishMyActivity();
                    }else {
                        Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
                    }
                    tempPatternCode = "";
                    nodeConnected = 0;
                }
            });

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    // The digital font is applied only on API 26 and above; any failure is printed
                    // and the default typeface stays.
                    Typeface typeface = ResourcesCompat.getFont(this, R.font.digital_7_mono);
                    myClock.setTypeface(typeface);
                    myDate.setTypeface(typeface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // checkDrawOverlay already sends the user to MainActivity, removes the overlay and
            // ends the activity when permission is missing; the repeated calls then find the view
            // gone and the activity finishing, so their errors are swallowed and finish is not
            // called again.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!checkDrawOverlay(this)) {
                    removeAllViews();
                    startActivity(new Intent(this, MainActivity.class));
                    removeAllViews();
                    finishMyActivity();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Power and volume keys return false, reporting them as not handled here, while Home
        // returns true to mark it consumed.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_POWER) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP))
            return false;

        if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME))
            return true;

        return false;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the flag reads false even if unregistering the receiver below throws.
        Utils.setIsLockActivated(false, this);
        unregisterReceiver(commandReceiver);
        try {
            homeKeyLocker.unlock();
        } catch (Exception e) {
        }
        // A configuration change builds the overlay again in the new instance, so the old one
        // goes; otherwise it stays up, so the lock holds even if this activity is ended.
        if (isChangingConfigurations()) {
            removeAllViews();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // don't allow
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow volume, power, camera and home keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_POWER) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        return false;
    }

    /**
     * Static so the receiver and other classes can close the lock without an instance; it acts on
     * whichever view, WindowManager and home-key locker were stored last, and a failure, such as a
     * null field before initContentView ran or a view already removed, is ignored.
     */
    public static void removeAllViews() {

        try {
            homeKeyLocker.unlock();
        } catch (Exception e) {
        }

        try {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the ConfirmPattern version, this does not open the permission settings: it sends the
     * user to MainActivity, removes the overlay and ends the activity before returning false.
     */
    public boolean checkDrawOverlay(Context c) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(c)) {
                c.startActivity(new Intent(c, MainActivity.class));
                removeAllViews();
                finishMyActivity();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Clears the active flag on every call, even when the activity is already finishing.
     */
    public void finishMyActivity() {
        Utils.setIsLockActivated(false, this);
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the default for a missing extra and is ignored; only command 0 acts, and other
            // values pass through the switch with no effect.
            int command = intent.getIntExtra("command", -1);

            if (command == -1)
                return;

            switch (command) {
                case 0:
                    removeAllViews();
                    finishMyActivity();
                    break;
            }
        }

    };
}
