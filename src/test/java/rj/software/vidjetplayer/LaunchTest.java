/*
 * Tests LauncherActivity's storage permission flow, with DeviceRule.withoutPermissions() so
 * storage permissions begin ungranted. When they are already granted, the launcher requests
 * nothing, hides its action bar and starts MainActivity after at least a second of real time. When
 * they are denied, a dialog offers to ask again or to exit. Because the delay is measured on the
 * system clock, nextStarted() sleeps between looper idles instead of only advancing fake time.
 */
package rj.software.vidjetplayer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import rj.software.vidjetplayer.host.DeviceRule;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public DeviceRule device = DeviceRule.withoutPermissions();

    /**
     * Polls for up to 3 s, sleeping 50 ms and idling the main looper each round. It drains the
     * recorded intents, skips any without a component, and returns null when nothing was started.
     */
    private static Intent nextStarted(LauncherActivity a) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null) return i;
        }
        return null;
    }

    @Test
    public void grantedOpensMainActivityAfterOneSecond() throws Exception {
        // Granting before the activity is built means the launcher should not ask at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        long start = System.currentTimeMillis();
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertFalse(a.getSupportActionBar().isShowing());
        Intent next = nextStarted(a);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedShowsDialogAllowAsksAgainExitFinishes() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(req.requestedPermissions));
        // Feeds a denial back as the system would; the denial should open the "Please Allow
        // permissions !" dialog.
        device.answerPermissionRequest(a, false);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Please Allow permissions !", ((android.widget.TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Allow asks again, so a new PermissionsRequest is recorded. A second denial shows a new
        // dialog, and Exit finishes the activity; nextStarted() then waits its full 3 s and
        // returns null.
        assertNotSame(req, shadowOf(a).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(READ_EXTERNAL_STORAGE));
        device.answerPermissionRequest(a, false);
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(d, d2);
        d2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void allowOnSecondAskOpensMainActivity() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        device.answerPermissionRequest(a, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Granting on the second ask starts MainActivity, and the launcher is not finishing at
        // that point.
        device.answerPermissionRequest(a, true);
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(a.isFinishing());
    }
}
