/*
 * Drives PrivacyPolicy, NewPattern, ConfirmPattern and LockScreenActivity under Robolectric
 * through the overlay views they add to the WindowManager, since their buttons and pattern grid
 * live there rather than in the activity's own content. A pattern is drawn with real touch events
 * on the Lock9View. The tests check what each screen saves, starts and finishes, and that the
 * home-key dialog shows while a screen is up. They also check that the overlay is removed on every
 * way out, including after a recreate. Saved patterns are strings of node digits in pattern_code.
 */
package com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities;

import static com.pelvalix.lock.rehman.soccer.pattern.ScreenLockActivities.MainActivityTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.lock.rehman.soccer.pattern.R;
import com.pelvalix.lock.rehman.soccer.pattern.Services.LockScreenService;
import com.takwolf.android.lock9.Lock9View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PatternScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The overlay that the activity added to the WindowManager and that holds the view, or null. */
    private static View overlayWith(Activity activity, int id) {
        // Robolectric's WindowManager shadow keeps every view added to it, so the overlay is found
        // by searching for the view it holds.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** Draws the pattern on the overlay's grid with one finger, as a user would. */
    static void draw(Activity activity, int... nodes) {
        Lock9View grid = overlayWith(activity, R.id.lock_9_view).findViewById(R.id.lock_9_view);
        float x = 0, y = 0;
        int action = MotionEvent.ACTION_DOWN;
        for (int node : nodes) {
            // Node n sits in column (n-1)%3 and row (n-1)/3, at the cell centre. For node 5 that
            // is column 1 and row 1, so x = 1.5 * width / 3 = width / 2, the middle of the grid.
            x = ((node - 1) % 3 + 0.5f) * grid.getWidth() / 3;
            y = ((node - 1) / 3 + 0.5f) * grid.getHeight() / 3;
            // The first event is DOWN and the rest are MOVE, so the nodes join as one stroke.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // UP at the last node ends the gesture, which is when the screens read the pattern.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean homeKeyLocked() {
        // Takes the latest dialog to be HomeKeyLocker's; the home key counts as locked while that
        // dialog is showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void privacyPolicyStartsTheServiceAndGoNextOpensTheLock() {
        PrivacyPolicy activity = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        // Creating PrivacyPolicy is enough to start LockScreenService.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View overlay = overlayWith(activity, R.id.go_next);
        assertNotNull(overlay);
        assertTrue(homeKeyLocked());

        overlay.findViewById(R.id.go_next).performClick();
        assertEquals(LockScreenActivity.class.getName(), nextStarted(activity));
        assertNull(overlayWith(activity, R.id.go_next));
        assertFalse(homeKeyLocked());
        assertTrue(activity.isFinishing());

        // A back press followed by teardown must also remove the overlay and the home-key dialog.
        ActivityController<PrivacyPolicy> back = Robolectric.buildActivity(PrivacyPolicy.class).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        assertNull(overlayWith(back.get(), R.id.go_next));
        assertFalse(homeKeyLocked());
    }

    @Test
    public void newPatternSavesFourOrMoreNodesOnly() {
        NewPattern activity = Robolectric.buildActivity(NewPattern.class).setup().get();
        assertTrue(homeKeyLocked());
        // Three nodes are too few: a toast appears, and nothing is saved or started.
        draw(activity, 1, 2, 3);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("pattern_code"));
        assertNull(nextStarted(activity));

        draw(activity, 1, 2, 3, 5);
        // The four nodes are saved in drawing order as the string 1235.
        assertEquals("1235", prefs.getString("pattern_code", ""));
        assertEquals(ConfirmPattern.class.getName(), nextStarted(activity));
        assertNull(overlayWith(activity, R.id.lock_9_view));
        assertFalse(homeKeyLocked());

        // A recreate, as on rotation, followed by teardown must leave no grid overlay behind.
        ActivityController<NewPattern> turned = Robolectric.buildActivity(NewPattern.class).setup().recreate();
        turned.pause().stop().destroy();
        assertNull(overlayWith(turned.get(), R.id.lock_9_view));
    }

    @Test
    public void confirmPatternMatchesTheSavedPatternAndMainActivityShowsSuccess() {
        prefs.edit().putString("pattern_code", "1235").commit();
        ConfirmPattern activity = Robolectric.buildActivity(ConfirmPattern.class).setup().get();
        // A wrong fourth node gives a toast and keeps the screen open for another try.
        draw(activity, 1, 2, 3, 6);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        draw(activity, 1, 2, 3, 5);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Starting MainActivity with that intent checks that it carries what makes MainActivity
        // show the success toast.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(app.getString(R.string.msg_completed_successfully), ShadowToast.getTextOfLatestToast());

        activity = Robolectric.buildActivity(ConfirmPattern.class).setup().get();
        // btn_prev goes back to NewPattern so a new pattern can be drawn.
        overlayWith(activity, R.id.btn_prev).findViewById(R.id.btn_prev).performClick();
        assertEquals(NewPattern.class.getName(), nextStarted(activity));

        ActivityController<ConfirmPattern> turned = Robolectric.buildActivity(ConfirmPattern.class).setup().recreate();
        turned.pause().stop().destroy();
        assertNull(overlayWith(turned.get(), R.id.lock_9_view));
    }

    @Test
    public void lockScreenOpensOnlyForTheSavedPattern() {
        prefs.edit().putString("pattern_code", "1235").commit();
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View overlay = overlayWith(activity, R.id.lock_9_view);
        // The test compares the date with the same format pattern in the default locale.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.clock).getVisibility());
        assertEquals(new SimpleDateFormat("EEE, dd MMM").format(new Date()),
                ((TextView) overlay.findViewById(R.id.myDate)).getText().toString());
        assertTrue(homeKeyLocked());
        // Back is swallowed, so the lock does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // A wrong four-node pattern keeps the lock and its overlay up.
        draw(activity, 5, 2, 1, 4);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNotNull(overlayWith(activity, R.id.lock_9_view));

        draw(activity, 1, 2, 3, 5);
        assertTrue(activity.isFinishing());
        assertNull(overlayWith(activity, R.id.lock_9_view));
        assertFalse(homeKeyLocked());

        // After a recreate, the right pattern must still remove the new instance's overlay.
        activity = Robolectric.buildActivity(LockScreenActivity.class).setup().recreate().get();
        draw(activity, 1, 2, 3, 5);
        assertNull(overlayWith(activity, R.id.lock_9_view));
    }

    @Test
    public void lockScreenWithoutPatternOrOverlayPermissionSendsTheUserOn() {
        // With no saved pattern, the lock sends the user to NewPattern and finishes.
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(NewPattern.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        prefs.edit().putString("pattern_code", "1235").commit();
        // With a pattern but no overlay permission, it goes to MainActivity instead.
        ShadowSettings.setCanDrawOverlays(false);
        activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}
