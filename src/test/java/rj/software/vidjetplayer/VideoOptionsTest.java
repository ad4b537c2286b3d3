/*
 * Robolectric tests for the per-video options menu inside the camera folder. The menu offers
 * rename, remove watched time, share, delete and information, chosen by list position. Before each
 * test, the first camera video gets a watched time of 2000 in lwtDatabase and an entry in
 * NewDatabase, and then the first folder row is opened. The tests check file renames and deletes
 * on disk, how both databases follow a rename, and the row's label, newText and pb views. They
 * also check the share intent and the fields of the information dialog.
 */
package rj.software.vidjetplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import rj.software.vidjetplayer.host.DeviceRule;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoOptionsTest {
    /**
     * CAM ends with a slash so it can be joined directly to a file name. VID is the first camera
     * video's name without its extension.
     */
    private static final String CAM = DeviceRule.STORAGE + "/DCIM/Camera/", VID = "VID_20240315_101530";
    @Rule public DeviceRule device = new DeviceRule();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private RecyclerView rv;

    /**
     * The database rows are written before the activity is built, so the first bind of the folder
     * already sees them.
     */
    @Before public void openCameraFolder() {
        new lwtDatabase(ctx).add(CAM + VID + ".mp4", "2000");
        new NewDatabase(ctx).add(CAM + VID + ".mp4");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rv = main.findViewById(R.id.recyclerView);
        idle(300);
        // Opens the first folder, which the seeded video belongs to.
        rv.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        idle(300);
    }

    private void idle(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private View row(int i) { return rv.getChildAt(i); }

    private String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Opens row 0's options dialog and clicks the item at the given position, with the position
     * also passed as id. It then returns the newest dialog, which is the one that item opened.
     * Positions: 0 rename, 1 remove watched time, 2 share, 3 delete, 4 information.
     */
    private AlertDialog option(int item) {
        row(0).findViewById(R.id.options).performClick();
        dialog().getListView().performItemClick(null, item, item);
        idle(100);
        return dialog();
    }

    /**
     * Finds the rename field by the text it starts with, the video name without extension. This
     * relies on no other view in that dialog containing VID.
     */
    private EditText renameField() {
        ArrayList<View> found = new ArrayList<>();
        option(0).getWindow().getDecorView().findViewsWithText(found, VID, View.FIND_VIEWS_WITH_TEXT);
        return (EditText) found.get(0);
    }

    /**
     * After renaming to "Beach", the .mp4 extension must be kept on disk. The watched time of 2000
     * must move to the new path, with the old path reading 0, and the new path must appear in
     * NewDatabase's list.
     */
    @Test public void renameKeepsExtensionWatchedTimeAndPlayedMark() {
        renameField().setText("Beach");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1100 ms leaves time for work the rename posts with a delay.
        idle(1100);
        String to = CAM + "Beach.mp4";
        assertTrue(new File(to).exists());
        assertFalse(new File(CAM + VID + ".mp4").exists());
        assertEquals(2000, new lwtDatabase(ctx).getDuration(to));
        assertEquals(0, new lwtDatabase(ctx).getDuration(CAM + VID + ".mp4"));
        assertTrue(new NewDatabase(ctx).showNewList().contains(to));
        assertEquals("Beach", text(row(0), R.id.textView));
        // newText hidden and pb visible on the renamed row.
        assertEquals(View.GONE, row(0).findViewById(R.id.newText).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.pb).getVisibility());
    }

    @Test public void blankRename() {
        EditText field = renameField();
        field.setText("");
        // The error is set as soon as the field is emptied, before any button is pressed.
        assertEquals("Please enter \n some text", field.getError().toString());
    }

    @Test public void informationRemoveWatchedShareAndDelete() throws Exception {
        AlertDialog info = option(4);
        // The location shows the folder path without its trailing slash.
        assertEquals(CAM.substring(0, CAM.length() - 1), text(info.getWindow().getDecorView(), R.id.location));
        View v = info.getWindow().getDecorView();
        // Joining the five fields into one string lets a single assertion check them all. The
        // 00:02 watched value comes from the seeded 2000 ms.
        assertEquals("19 KB|00:03|00:02|180X320|.mp4", text(v, R.id.size) + "|" + text(v, R.id.duration) + "|" + text(v, R.id.wdur) + "|" + text(v, R.id.res) + "|" + text(v, R.id.format));
        assertTrue(device.mediaPlayersReleased());

        // Removing the watched time clears the database entry and hides the row's pb view.
        option(1);
        assertEquals(0, new lwtDatabase(ctx).getDuration(CAM + VID + ".mp4"));
        assertEquals(View.GONE, row(0).findViewById(R.id.pb).getVisibility());

        option(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single video is shared with ACTION_SEND and one EXTRA_STREAM URI, not the multiple
        // form.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://rj.software.vidjetplayer.provider/external/DCIM/Camera/" + VID + ".mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks for confirmation. After it, the next camera video moves up to row 0.
        option(3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(new File(CAM + VID + ".mp4").exists());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("VID_20240316_184502", text(row(0), R.id.textView));

        // Overwriting the remaining video with text makes it unplayable. Its information dialog
        // then shows an empty resolution.
        Files.write(Paths.get(CAM + "VID_20240316_184502.mp4"), "no video".getBytes()); // can't be played
        assertEquals("", text(option(4).getWindow().getDecorView(), R.id.res));
    }
}
