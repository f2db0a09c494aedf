/*
 * Handles the first step of pattern entry. It draws a full-screen window through WindowManager,
 * rather than as the activity's content, and holds the home key with HomeKeyLocker while that
 * window is up. Each connected node is appended to patternCode. A gesture of at least four nodes
 * is saved under pattern_code and hands off to ConfirmPattern. removeAllViews releases both the
 * window and the home lock. If setup throws, overlay permission is requested, and onActivityResult
 * either rebuilds the view or returns to MainActivity.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.HomeKeyLocker;
import com.takwolf.android.lock9.Lock9View;

public class NewPattern extends AppCompatActivity {

    public static final String PREFS_NAME = "love_screen_lock_pref_n";
    private static SharedPreferences settings;
    /**
     * Static editor taken from settings in onCreate; the gesture callback commits through it.
     */
    private static SharedPreferences.Editor editor;

    private Button prevButton, nextButton;
    private String patternCode = "";
    /**
     * Index of the next element to take from the callback array. It is reset together with
     * patternCode after each gesture.
     */
    private int nodeConnected = 0;

    private static HomeKeyLocker homeKeyLocker;
    /**
     * The window takes no key focus, lets touches outside it pass on, and is shown over the
     * keyguard.
     */
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    private WindowManager windowManager;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams params;
    private TextView myPageTitle;
    private static final int REQUEST_CODE = 111;
    private View layoutView;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();
        try {
            // Failures are swallowed, and every lock and unlock call below is wrapped too, so a
            // missing locker only skips those steps.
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

            // Below API 26 use TYPE_SYSTEM_ALERT; TYPE_APPLICATION_OVERLAY exists from 26 (O) on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }
            else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }
            // Anchors the full-screen window at the top-left corner.
            params.gravity = Gravity.START | Gravity.TOP;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            // Inflated with a null parent because the view is attached to WindowManager, not to
            // the activity layout.
            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);

            // Throws when overlay permission is missing, which sends control to the catch block at
            // the end of this method.
            windowManager.addView(layoutView, params);
            try {
                homeKeyLocker.lock(this);
            } catch (Exception r) {
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            //initiate and make visible page title
            myPageTitle = layoutView.findViewById(R.id.pageTitle);
            myPageTitle.setVisibility(View.VISIBLE);
            myPageTitle.setText(getResources().getString(R.string.new_password));

            // Prev Button
            prevButton = layoutView.findViewById(R.id.btn_prev);
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the window before finishing keeps it from covering MainActivity.
                    Intent intent = new Intent(NewPattern.this, MainActivity.class);
                    startActivity(intent);
                    removeAllViews();
                    finish();
                }
            });

            // Next Button
            nextButton = layoutView.findViewById(R.id.btn_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            //Pattern Design
            Lock9View lock9View = layoutView.findViewById(R.id.lock_9_view);
            lock9View.setGestureCallback(new Lock9View.GestureCallback() {
                @Override
                public void onNodeConnected(@NonNull int[] ints) {
                    // Appends the element at index nodeConnected and then advances the index, so
                    // the third call appends ints[2]; for nodes 1, 5, 9 the code becomes "159".
                    patternCode +=  ints[nodeConnected];
                    nodeConnected++;
                }

                @Override
                public void onGestureFinished(@NonNull int[] ints) {

                    // Fewer than four nodes, for example three, only shows the error toast and
                    // saves nothing.
                    if (ints.length >= 4) {
                        // Written to the same preference file that MainActivity reads.
                        editor.putString("pattern_code" ,patternCode).commit();
                        editor.apply();
                        Intent intent = new Intent(NewPattern.this, ConfirmPattern.class);
                        startActivity(intent);
                        removeAllViews(); 
                        finishMyActivity();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
                    // Runs on both branches, so a rejected short pattern starts from an empty
                    // code.
                    patternCode = "";
                    nodeConnected = 0;
                }
            });

        } catch (Exception e) {
            // On a setup failure, this returns to MainActivity if overlay permission exists (always
            // below 23); otherwise checkDrawOverlay opens settings and onActivityResult goes on.
            if (checkDrawOverlay(this)) {
                removeAllViews(); 
                startActivity(new Intent(NewPattern.this, MainActivity.class));
                finishMyActivity();
            }
        }
    }

    // overriding dispatchKeyEvent so that only the home key is consumed
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Returns true only for KEYCODE_HOME; the power and volume-down tests cannot change the
        // result, since any key equal to HOME already differs from both.
        return keyCode != KeyEvent.KEYCODE_POWER
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode == KeyEvent.KEYCODE_HOME;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These five keys are reported as handled; every other key returns false.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_POWER
                ||keyCode== KeyEvent.KEYCODE_VOLUME_UP
                ||keyCode== KeyEvent.KEYCODE_CAMERA
                ||keyCode== KeyEvent.KEYCODE_HOME){
            return true;
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * An empty body makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    public void onDestroy() {
        try{
            homeKeyLocker.unlock();
        }catch (Exception r){
        }
        // removeAllViews may already have run; a second removal throws inside its own catch, so
        // repeating it here does no harm.
        removeAllViews();
        super.onDestroy();
    }


    /**
     * Back from the overlay settings screen: with the permission granted the overlay is set up
     * again; still refused, the user goes back to MainActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Settings.canDrawOverlays needs API 23; this request code is only started from
        // checkDrawOverlay, which does so only on M and above.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                initContentView();
            } else {
                startActivity(new Intent(NewPattern.this, MainActivity.class));
                finishMyActivity();
            }
        }
    }


    public void removeAllViews() {
        // Unlock and view removal are wrapped separately, so a failing unlock does not keep the
        // window on screen.
        try{
            homeKeyLocker.unlock();
        }catch (Exception r){

        }
        try {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception e) {
        }
    }


    public void finishMyActivity() {
        // Prevents finish from being called twice when several exit paths run in a row.
        if (!isFinishing())
        {
            finish();
        }
    }


    /**
     * Returns true when overlays are allowed or the device is below M. Otherwise it returns false
     * after opening settings, whose result arrives in onActivityResult under REQUEST_CODE.
     */
    public boolean checkDrawOverlay(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context))
            {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                startActivityForResult(myIntent, REQUEST_CODE);
                return false;
            }
            return true;
        }
        return true;
    }
}
