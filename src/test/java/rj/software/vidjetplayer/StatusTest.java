/*
 * Robolectric tests that reach the status-video screen from the main activity's menu and check its
 * grid. The checks cover durations, span sizes, an extra item type, playback intents, deletion
 * through a confirmation dialog, the empty-state text and the way back to the main screen. open()
 * builds the screen from the intent the menu click started and keeps its controller, so a test can
 * later pause, stop and destroy it. Each step idles the main looper for 400 ms so posted work runs
 * before the assertions.
 */
package rj.software.vidjetplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import rj.software.vidjetplayer.host.DeviceRule;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /**
     * The trailing slash lets the path be used both as a prefix for startsWith and as a parent
     * directory for new File.
     */
    private static final String DIR = DeviceRule.STORAGE + "/Whatsapp/Media/.Statuses/";
    @Rule public DeviceRule device = new DeviceRule();
    private ActivityController<StatusActivity> ctl;
    private StatusActivity status;
    private RecyclerView rv;

    /**
     * Goes through the main activity's menu so the status screen gets the same intent the app
     * would send.
     */
    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.status);
        ctl = Robolectric.buildActivity(StatusActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        status = ctl.get();
        rv = status.findViewById(R.id.recyclerView);
        idle();
    }

    private void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); }

    /**
     * Reads the duration label of an on-screen child. It fails on a child whose layout has no such
     * view.
     */
    private String duration(int i) { return ((TextView) rv.getChildAt(i).findViewById(R.id.songDuration)).getText().toString(); }

    /**
     * Span size from the grid's lookup: 2 marks an item that spans two columns.
     */
    private int span(int i) { return ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup().getSpanSize(i); }

    /**
     * Clicks the row's delete button, confirms the dialog with its positive button, then idles so
     * the list rebinds.
     */
    private void delete(int i) {
        rv.getChildAt(i).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Pops the next started activity and checks only its target class.
     */
    private void assertStarts(Class<?> c) { assertEquals(c.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName()); }

    @Test public void listPlayDeleteAndReturn() {
        open();
        // Asks the rule whether the media players used while the list loaded have been released.
        assertTrue(device.mediaPlayersReleased());
        assertEquals(3, rv.getAdapter().getItemCount());
        // The two durations are compared as sets, so the test does not depend on which video comes
        // first.
        assertEquals(new HashSet<>(Arrays.asList("00:05", "00:02")), new HashSet<>(Arrays.asList(duration(0), duration(1))));
        assertEquals(2, span(2));

        rv.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        Intent play = shadowOf(status).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The play intent carries isStatus=true and the absolute file path, which must lie in the
        // status directory.
        assertTrue(play.getBooleanExtra("isStatus", false));
        String first = play.getStringExtra("path");
        assertTrue(first.startsWith(DIR));

        String other = duration(1);
        delete(0);
        assertFalse(new File(first).exists());
        assertEquals("video deleted", ShadowToast.getTextOfLatestToast());
        // After the first video is deleted, the other one takes position 0, while the item count
        // stays at 3.
        assertEquals(other, duration(0));
        assertEquals(3, rv.getAdapter().getItemCount());

        // Both back and the home button must start the main activity.
        status.onBackPressed();
        assertStarts(MainActivity.class);
        shadowOf(status).clickMenuItem(android.R.id.home);
        assertStarts(MainActivity.class);
        ctl.pause().stop().destroy();
        idle();
        // After destroy, no task remains scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime()); // its refresh ended
    }

    @Test public void adPlacementAndEmptyState() throws Exception {
        File one = new File(DIR, "3f9c2e1b7d04c55a.mp4");
        // Copies an existing status video under new names, including a .jpg copy, before the
        // screen opens.
        for (String n : new String[]{"a.mp4", "b.mp4", "d.jpg"}) Files.copy(one.toPath(), new File(DIR, n).toPath());
        Files.write(new File(DIR, "c.mp4").toPath(), "no video".getBytes()); // can't be played
        open();
        // The files added before open() raise the item count to 6.
        assertEquals(6, rv.getAdapter().getItemCount());
        assertEquals(2, span(4));
        // Item 4 has view type 1 and spans both columns.
        assertEquals(1, rv.getAdapter().getItemViewType(4));
        // Deleting row 0 five times, unplayable file included, should leave no .mp4 in the
        // directory.
        for (int i = 0; i < 5; i++) delete(0);
        assertEquals(0, new File(DIR).list((d, n) -> n.endsWith(".mp4")).length);
        // With the list empty, the screen's text view becomes visible.
        assertEquals(android.view.View.VISIBLE, status.findViewById(R.id.textView).getVisibility());
    }
}
