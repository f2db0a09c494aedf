/*
 * Serves as the app's main menu and drives the setup chain. Without a runtime permission flow it
 * goes straight to the overlay check; with one, it first asks for the phone-state permission, then
 * for overlay permission, then sends the user to PrivacyPolicy when no pattern is stored. Each of
 * the three buttons may first show an interstitial ad. In that case a flag records the pending
 * action, and the ad's close callback runs it through afterAdClosedMethod. The static settings and
 * the patternCode read once in onCreate are shared by every check below.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.MyApplication;
import com.pelvalix.lock.rehman.soccer.pattern.Utilz.Utils;

public class MainActivity extends AppCompatActivity {

    /**
     * NewPattern uses the same file name, so the pattern_code it writes is what onCreate reads
     * here.
     */
    public static final String PREFS_NAME = "love_screen_lock_pref_n";
    /**
     * Static and assigned in onCreate; saveMyPreferences, onDestroy and onRequestPermissionsResult
     * all rely on that having run.
     */
    private static SharedPreferences settings;

    private Button setPattern, setActiveLockScreen, setExit;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;
    /**
     * Static, so it outlives this instance; the shown code only ever sets it to true, and
     * onDestroy persists it.
     */
    private static boolean READ_PHONE_STATE_PERMISSION_GRANTED = false;
    static final int RESULT_ENABLE = 1;
    /**
     * An empty string means no pattern is stored. It is read once in onCreate and not refreshed,
     * so the later checks see the value from creation time.
     */
    private String patternCode = "";

    /**
     * Marks which button's action is waiting for the interstitial to close; afterAdClosedMethod
     * runs it and clears all three flags.
     */
    private boolean isAdAllow_setActiveLockScreen = false, isAdAllow_setPattern = false,isAdAllow_setExit = false;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE = 111;

    //ads
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A window feature must be requested before setContentView, which is why this comes
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        patternCode = settings.getString("pattern_code", "");
        setPattern = findViewById(R.id.set_pattern);
        setActiveLockScreen = findViewById(R.id.btn_activate_lock);
        setExit = findViewById(R.id.btn_exit_main);

        Intent intent = getIntent();
        // Defaults to false, so a plain launch shows no toast; only a launching intent carrying
        // this extra as true does.
        if (intent.getBooleanExtra("IS_SCREEN_LOCK_SUCCESSFULL", false)) {
        Toast.makeText(getApplicationContext(), R.string.msg_completed_successfully, Toast.LENGTH_LONG).show();
        }

        // Runtime permissions exist only from M. On M and above, checkDrawOverlay runs from
        // checkPermissions when the permission is already granted, else from
        // onRequestPermissionsResult once the permission dialog returns a result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        else {
            checkDrawOverlay();
        }

        // Failures here are only logged, so the menu still loads.
        try {
            MyApplication myObj = new MyApplication();
            myObj.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before any button can be tapped, because every click handler dereferences
        // mInterstitialAd.
        loadMyInterstitialAd();


        setPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad shows only when it is loaded and IS_APP_IN_FOREGROUND is true; the action
                // then waits for onAdClosed, otherwise it runs at once.
                if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND) {
                    mInterstitialAd.show();
                    isAdAllow_setPattern = true;
                }
                else {
                    setPatternFunctionality();
                }
            }
        });


        setActiveLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND ) {
                    mInterstitialAd.show();
                    isAdAllow_setActiveLockScreen = true;
                }
                else {
                    setActiveLockScreenFunctionality();
                }
            }
        });


        setExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND) {
                        mInterstitialAd.show();
                        isAdAllow_setExit = true;
                    }
                    else {
                        exitDialogMethod();
                    }
                }
        });

        // vibration checkbox
        CheckBox vibrate = findViewById(R.id.is_my_vibration);
        // The stored state is applied before the listener is attached, so this setChecked neither
        // vibrates nor writes the setting.
        if (Utils.getIsVibrationActive(MainActivity.this)) {
            vibrate.setChecked(true);
        }
        else {
            vibrate.setChecked(false);
        }
        vibrate.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if(b) {
                    // Gives a 100 ms buzz as feedback when vibration is switched on.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    else {
                        //deprecated in API 26
                        vibrator.vibrate(100);
                    }
                    Utils.setIsVibrationActive(true, getApplicationContext());
                }
                else {
                    Utils.setIsVibrationActive(false, getApplicationContext());
                }
            }
        });

    }


    private void saveMyPreferences(String name, String value) {
        // commit writes synchronously, so the value is on disk before the next activity starts.
        settings.edit().putString(name, value).commit();
        settings.edit().apply();
    }


    @Override
    protected void onDestroy() {
        // Saved under "read_phone_state", a different key from "permission_read_phone_state"
        // written in onRequestPermissionsResult.
        settings.edit().putBoolean("read_phone_state", READ_PHONE_STATE_PERMISSION_GRANTED).commit();
        super.onDestroy();
    }


    // ---------------------------------------------- check permissions -----------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermissions() {
        // Starts as GRANTED, so below M no request is made and the method goes straight to
        // checkDrawOverlay.
        int hasReadPhoneStatePermission = PackageManager.PERMISSION_GRANTED;
        String permissionRequired = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasReadPhoneStatePermission = checkSelfPermission(permission.READ_PHONE_STATE);
            permissionRequired = permission.READ_PHONE_STATE;
        }
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permissionRequired}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            READ_PHONE_STATE_PERMISSION_GRANTED = true;
            checkDrawOverlay();
        }
    }
    

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty grantResults counts as a denial. Both branches go on to
                // checkDrawOverlay, so the overlay step follows whatever the answer is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    READ_PHONE_STATE_PERMISSION_GRANTED = true;
                    settings.edit().putBoolean("permission_read_phone_state", true).commit();
                    Toast.makeText(getApplicationContext(), R.string.permission_read_phone_call_granted, Toast.LENGTH_LONG).show();
                    checkDrawOverlay();
                } else {
                    settings.edit().putBoolean("permission_read_phone_state", false).commit();
                    Toast.makeText(getApplicationContext(), R.string.permission_read_phone_call_not_granted, Toast.LENGTH_LONG).show();
                    checkDrawOverlay();
                }
                return;
            }
        }
    }



    @Override
    public void onBackPressed() {
       // The back key opens the exit confirmation instead of closing the activity directly.
       exitDialogMethod();
    }

    public void exitDialogMethod() {

        try {
            final Dialog alertDialog = new Dialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.exit_dialog_layout);
            // A transparent window background leaves only the dialog layout's own shape visible.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparentColor)));

            Button btn_exit = alertDialog.findViewById(R.id.btn_exit);
            btn_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });

            alertDialog.show();
            Button btn_cancel = alertDialog.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();

        } catch (Exception e) {
            // If building the dialog fails, the activity simply finishes, so exiting still works.
            finish();

        }
    }


    /**
     * Returns false, with a toast, only on M and above when overlay permission is missing; below M
     * it always returns true.
     */
    public boolean isAllowDrawOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (!Settings.canDrawOverlays(this)) {
               Toast.makeText(getApplicationContext(), R.string.message_screen_lock_not_activated, Toast.LENGTH_LONG).show();
               return false;
           }
        }
        return true;
    }


    /**
     * Without overlay permission, this opens settings and the flow continues in onActivityResult.
     * With the permission and no stored pattern, it moves to PrivacyPolicy and finishes. With a
     * stored pattern, the menu stays.
     */
    public void checkDrawOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                checkStateMethod();
            }
            else {
                if (patternCode.equals("")) {
                    Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

        else {
            if (patternCode.equals("")) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                startActivity(intent);
                finish();
            }
        }

    }


    public void checkStateMethod() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The "package:" URI opens the overlay settings page for this app in particular.
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(myIntent, REQUEST_CODE);
            }
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the permission is still refused, nothing happens and the menu stays. If it is
                // granted, no stored pattern leads to PrivacyPolicy, while a stored pattern reruns
                // checkPermissions, which ends in checkDrawOverlay.
                if (!Settings.canDrawOverlays(this)) {
                }
                else {
                    if (patternCode.equals("")) {
                        Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        checkPermissions();
                    }
                }
            }
            else {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void afterAdClosedMethod() {

        // If more than one flag were set, the else-if order gives priority to pattern, then
        // activate, then exit. Clearing all flags afterwards means the next ad close with nothing
        // pending does nothing.
        if (isAdAllow_setPattern) {
            setPatternFunctionality();
        }

        else if (isAdAllow_setActiveLockScreen) {
            setActiveLockScreenFunctionality();
        }

        else if (isAdAllow_setExit) {
            exitDialogMethod();
        }

        isAdAllow_setPattern = false;
        isAdAllow_setActiveLockScreen = false;
        isAdAllow_setExit = false;
    }


    /**
     * Example: on M and above with overlay granted, an empty patternCode leads to PrivacyPolicy
     * and a stored one leads to NewPattern. Without overlay, only the toast from
     * isAllowDrawOverlay appears.
     */
    public void setPatternFunctionality() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isAllowDrawOverlay()) {
                if (patternCode.equals("")) {
                    Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    startActivity(new Intent(MainActivity.this, NewPattern.class));
                    finish();
                }
            }
        }
        else {
            if (patternCode.equals("")) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicy.class);
                startActivity(intent);
                finish();
            }
            else {
                // Below M the stored pattern is cleared before NewPattern opens.
                saveMyPreferences("pattern_code", "");
                startActivity(new Intent(MainActivity.this, NewPattern.class));
                finish();
            }
        }
    }


    public void setActiveLockScreenFunctionality() {
        // With overlay missing, this reuses checkDrawOverlay to reach settings; with it granted,
        // only a toast is shown and no state changes.
        if (!isAllowDrawOverlay()) {
            checkDrawOverlay();
        } else {
            Toast.makeText(getApplicationContext(), R.string.message_screen_lock_activated, Toast.LENGTH_LONG).show();
        }
    }



    // ---------------------------------------- Ad Mob -------------------------------------------- //

    public void loadMyInterstitialAd(){

        // The completion listener is empty, so the ad loads below do not wait for initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The banner is requested only if the app is in the foreground at this moment.
        if (MyApplication.IS_APP_IN_FOREGROUND) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_fullscreen_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Code to be executed when the ad is closed.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // The interstitial is reloaded first so the next tap can show an ad again;
                // afterAdClosedMethod then runs the pending action.
                afterAdClosedMethod();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load requests a new ad at once, so isLoaded can turn true later.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });

    }


}
