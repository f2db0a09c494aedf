/*
 * Adds one full-screen overlay window per lock and removes it on unlock. Calls should alternate: a
 * second lock while the dialog is up does nothing, and unlock with nothing up does nothing. The
 * overlay window type needs the draw-over-apps permission.
 */
package com.pelvalix.lock.rehman.soccer.pattern.Utilz;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Holds the home key while a screen's overlay is up: a full-screen, see-through overlay dialog that
 * takes neither touches nor focus, so the overlay under it keeps working.
 */
public class HomeKeyLocker {

    private Dialog overlayDialog;

    public void lock(Activity activity) {
        if (overlayDialog != null) {
            return;
        }
        overlayDialog = new Dialog(activity);
        overlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = overlayDialog.getWindow();
        // From Android 8.0, apps must use TYPE_APPLICATION_OVERLAY, because TYPE_SYSTEM_ALERT is
        // no longer allowed for them there.
        window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overlayDialog.show();
    }

    public void unlock() {
        if (overlayDialog != null) {
            overlayDialog.dismiss();
            // Cleared so the next lock builds a fresh dialog instead of returning early.
            overlayDialog = null;
        }
    }
}
