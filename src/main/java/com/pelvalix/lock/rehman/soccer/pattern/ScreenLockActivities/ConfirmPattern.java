/*
 * Confirms a pattern lock by asking the user to draw the pattern saved under "pattern_code" in
 * shared preferences, on a full-screen overlay added through WindowManager rather than in the
 * activity's own content view. onCreate loads the stored string and then calls initContentView,
 * which builds the overlay, takes the home-key lock and wires the pattern callback and the back
 * button. A match starts MainActivity with IS_SCREEN_LOCK_SUCCESSFULL set to true, while the back
 * button returns to NewPattern. Both paths, like onDestroy, go through removeAllViews so the
 * overlay and home-key lock are released as the activity ends.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.HomeKeyLocker;
import com.takwolf.android.lock9.Lock9View;

public class ConfirmPattern extends AppCompatActivity {

    public static final String PREFS_NAME = "love_screen_lock_pref_n";
    private static final int REQUEST_CODE = 111;
    /**
     * Pattern saved earlier and read from preferences in onCreate; it is an empty string when none
     * has been stored.
     */
    private String patternCode = "";
    /**
     * Digits collected during the current gesture; it is reset together with nodeConnected after
     * every finished gesture.
     */
    private String tempPatternCode = "";
    private int nodeConnected = 0;
    private LayoutInflater inflater;
    private WindowManager windowManager;
    private SharedPreferences settings;
    private View layoutView;
    private WindowManager.LayoutParams params;
    private TextView myPageTitle;
    private Button nextButton, prevButton;

    private static HomeKeyLocker homeKeyLocker;

    /**
     * Flags shared by both overlay variants: the overlay takes no key focus, lets touches outside
     * it pass to other windows while reporting them, and may show above the keyguard and dismiss
     * it.
     */
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in its own try, so a failure leaves homeKeyLocker null; every later use sits in a
        // try that swallows the resulting exception.
        try {
            homeKeyLocker = new HomeKeyLocker();
        } catch (Exception e) {
        }

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same preference file name and key as LockScreenActivity, so the pattern confirmed here
        // is the one the lock screen later checks.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        patternCode = settings.getString("pattern_code", "");

        initContentView();
    }

    public void initContentView() {

        try {

            // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26, and older
            // releases use TYPE_SYSTEM_ALERT; both fill the screen with a translucent pixel
            // format.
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
            windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));

            inflater = LayoutInflater.from(this);

            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);
            // Adding the view throws when overlay permission is missing, which jumps to the catch
            // below before any listener is set.
            windowManager.addView(layoutView, params);

            try {
                homeKeyLocker.lock(this);
            } catch (Exception e) {
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            myPageTitle = layoutView.findViewById(R.id.pageTitle);
            myPageTitle.setVisibility(View.VISIBLE);
            myPageTitle.setText(getResources().getString(R.string.confirm_new_password));

            prevButton = layoutView.findViewById(R.id.btn_prev);
            prevButton.setVisibility(View.VISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back to NewPattern so the pattern can be drawn again; the overlay is
                    // removed right after, since it is not part of this activity's window and
                    // would otherwise stay over NewPattern.
                    Intent intent = new Intent(ConfirmPattern.this, NewPattern.class);
                    startActivity(intent);
                    removeAllViews();
                    finishMyActivity();
                }
            });

            nextButton = layoutView.findViewById(R.id.btn_next);
            // The next button is hidden and does nothing, so success is reached only through the
            // pattern callback.
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Lock9View lock9View = layoutView.findViewById(R.id.lock_9_view);
            lock9View.setGestureCallback(new Lock9View.GestureCallback() {
                @Override
                public void onNodeConnected(@NonNull int[] ints) {
                    // Each call appends the element at the current count: the first call adds
                    // ints[0], the second ints[1], so three calls carrying 1, 5 and 9 build "159".
                    tempPatternCode += ints[nodeConnected];
                    nodeConnected++;
                }

                @Override
                public void onGestureFinished(@NonNull int[] ints) {
                    // Plain string comparison with the stored code; on a match MainActivity
                    // receives the IS_SCREEN_LOCK_SUCCESSFULL extra as true.
                    if (tempPatternCode.equals(patternCode)) {
                        Intent intent = new Intent(ConfirmPattern.this, MainActivity.class);
                        intent.putExtra("IS_SCREEN_LOCK_SUCCESSFULL", true);
                        startActivity(intent);
                        removeAllViews();
                        finishMyActivity();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
                    // The reset runs after both outcomes, so a wrong attempt lets the next gesture
                    // start from an empty string and index 0.
                    tempPatternCode = "";
                    nodeConnected = 0;
                }
            });

        } catch (Exception e) {
            // Without overlay permission, the user is sent to MainActivity, which asks for it, and
            // this activity closes.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Only the missing-permission case is handled; any other exception leaves the
                // activity open as it is.
                if (!Settings.canDrawOverlays(this)) {
                    removeAllViews();
                    startActivity(new Intent(this, MainActivity.class));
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
        try {
            // The overlay belongs to the WindowManager, not this activity's window, so it must be
            // removed here or it would stay on screen after the activity is gone.
            homeKeyLocker.unlock();
        } catch (Exception e) {
        }
        removeAllViews();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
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
     * Each step has its own try because this runs from several paths, including onDestroy after a
     * button or success path already ran it; a second removal of a detached view, or a null
     * homeKeyLocker or windowManager, throws and is ignored.
     */
    public void removeAllViews() {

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
     * When drawing over other apps is not allowed, opens the system overlay-permission screen for
     * this package with REQUEST_CODE and returns false; below Android 6.0 the permission comes
     * with install, so it returns true.
     */
    public boolean checkDrawOverlay(Context c) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(c)) {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), REQUEST_CODE);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The isFinishing check stops a second finish when several paths end the activity.
     */
    public void finishMyActivity() {
        if (!this.isFinishing()) {
            this.finish();
        }
    }
}
