/*
 * Tests the three-page onboarding in StartupScreens and the how-to dialog on the main screen. Page
 * one needs the battery-optimization exemption, page two the storage permission and page three
 * notification listener access; each page checks its condition when next is pressed, so the
 * shadows of PowerManager, the granted permissions and Settings.Secure are set beforehand.
 * StartupScreens.pager is static and is read directly for the current page.
 */
package braranex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.StartupScreens.ScreenOneFragment;
import braranex.instasaver.StartupScreens.ScreenThreeFragment;
import braranex.instasaver.StartupScreens.ScreenTwoFragment;
import braranex.instasaver.StartupScreens.StartupScreens;
import braranex.instasaver.settings.HowToDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private static final String PKG = "braranex.instasaver";

    /**
     * Clicks next on every fragment of the given class, then idles; if no such fragment exists, it
     * only idles.
     */
    private static void next(FragmentActivity a, Class<?> page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) f.requireView().findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the secure setting listing enabled listener components, which the third page reads to
     * decide whether access is granted.
     */
    private static void listenerAccess(Context c, String value) {
        Settings.Secure.putString(c.getContentResolver(), "enabled_notification_listeners", value);
    }

    @Test
    public void grantedPagesAdvanceAndAccessOpensMainScreen() {
        ActivityController<StartupScreens> ctl = Robolectric.buildActivity(StartupScreens.class).setup();
        StartupScreens a = ctl.get();
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(PKG, true);
        next(a, ScreenOneFragment.class);
        assertEquals(1, StartupScreens.pager.getCurrentItem());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        next(a, ScreenTwoFragment.class);
        assertEquals(2, StartupScreens.pager.getCurrentItem());

        // Only another app's listener is enabled, so the third page asks via a dialog whose
        // positive button opens the listener settings screen.
        listenerAccess(a, "other.app/.Listener");
        next(a, ScreenThreeFragment.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(a).getNextStartedActivity().getAction());

        // With the app's own service component listed, pausing and resuming makes the activity
        // re-check, start MainActivity and finish.
        listenerAccess(a, PKG + "/" + PKG + ".NotificationService.NotificationService");
        ctl.pause().resume();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingExemptionOrPermissionAsksAndStays() {
        StartupScreens a = Robolectric.buildActivity(StartupScreens.class).setup().get();
        // Without the exemption, next opens the system request screen and the pager stays on page
        // 0.
        next(a, ScreenOneFragment.class);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(0, StartupScreens.pager.getCurrentItem());

        StartupScreens.pager.setCurrentItem(1);
        next(a, ScreenTwoFragment.class);
        // The request carries at least two permissions; the second must be write storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(1, StartupScreens.pager.getCurrentItem());
        // An interrupted request answers with empty arrays: the page stays.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ScreenTwoFragment) f.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(1, StartupScreens.pager.getCurrentItem());

        // No screen on the device can ask for the exemption: the first page moves on.
        StartupScreens.pager.setCurrentItem(0);
        // checkActivities(true) makes starting an unresolvable intent throw, so the exemption
        // request cannot open and page one moves on instead.
        shadowOf(a.getApplication()).checkActivities(true);
        next(a, ScreenOneFragment.class);
        assertEquals(1, StartupScreens.pager.getCurrentItem());
    }

    @Test
    public void howToDialogShowsStepsAndCloses() throws Exception {
        Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.rl_how_to).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof HowToDialog && d.isShowing());
        int[] ids = {R.id.iv_step1, R.id.iv_step2, R.id.iv_step3};
        for (int id : ids) {
            ImageView iv = d.findViewById(id);
            // Step images load asynchronously; each is polled up to 100 times at 50 ms.
            for (int i = 0; i < 100 && iv.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(iv.getDrawable());
        }
        d.findViewById(R.id.rl_close).performClick();
        // Close dismisses after a delay between 100 and 250 ms of looper time: still showing at
        // 100 ms, gone by 250 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(d.isShowing());
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertFalse(d.isShowing());
    }
}
