/*
 * Starts LockScreenService, then shows the policy layout as a full-screen overlay window with the
 * home key locked. go_next moves on to LockScreenActivity. If the window cannot be added, the
 * activity goes to LockScreenActivity directly. The window and the home lock are released both in
 * finishMyActivity and again in onDestroy.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Services.LockScreenService;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.HomeKeyLocker;

public class PrivacyPolicy extends AppCompatActivity {
    private static HomeKeyLocker homeKeyLocker;
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    private Button go_next;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams params;
    private View layoutView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a service started this way must use startForegroundService; a failure
                // is only logged and the screen is still shown.
                getApplicationContext().startForegroundService(new Intent(PrivacyPolicy.this, LockScreenService.class));
            } else {
                getApplicationContext().startService(new Intent(PrivacyPolicy.this, LockScreenService.class));
            }
        }catch (Exception r){
            r.printStackTrace();
        }
        try {
            // Static, and failures are swallowed; each later lock or unlock call has its own
            // catch.
            homeKeyLocker = new HomeKeyLocker();
        }catch (Exception r){
        }
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initContentView();
    }



    public void initContentView() {
        try {
            // TYPE_APPLICATION_OVERLAY from O on, TYPE_SYSTEM_ALERT before it, as NewPattern does.
            params =  new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParamFlags, PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.START | Gravity.TOP;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            layoutView = inflater.inflate(R.layout.policy_dialog_layout, null);
            // Throws without overlay permission, which leads to the catch below and straight into
            // LockScreenActivity.
            windowManager.addView(layoutView, params);
            try {
                homeKeyLocker.lock(this);
            } catch (Exception r) {
            }
             getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            
           
            // Go Next button press
            go_next = layoutView.findViewById(R.id.go_next);
            go_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PrivacyPolicy.this, LockScreenActivity.class);
                    startActivity(intent);
                    finishMyActivity();
                }
            });

        } catch (Exception e) {
            // Skipping the policy screen keeps the setup flow moving when the overlay cannot be
            // drawn.
            startActivity(new Intent(PrivacyPolicy.this, LockScreenActivity.class));
            finishMyActivity();
        }
    }


    /**
     * Releases the home lock and the window before finishing. onDestroy repeats both steps, and a
     * second removal fails inside its own catch.
     */
    public void finishMyActivity() {
        try {
            homeKeyLocker.unlock();
        }catch (Exception r){
        }
        try {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception e) {
        }
        // Guards against calling finish again when both the catch path and the button path reach
        // here.
        if (!isFinishing())
        {
            finish();
        }
    }


    /**
     * Back or the system can end this screen before go_next is tapped, so the overlay and the home
     * key lock are let go here too.
     */
    @Override
    public void onDestroy() {
        try {
            homeKeyLocker.unlock();
        }catch (Exception r){
        }
        try {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
