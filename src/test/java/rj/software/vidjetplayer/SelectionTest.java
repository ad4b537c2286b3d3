/*
 * Robolectric tests on a fixed-size screen that drive the main folder list's selection mode
 * through long clicks, plain clicks and the share, select-all and delete actions, then check the
 * chooser intents, the confirmation text, the files left in the rule's storage directory and the
 * rows shown afterwards. Every helper reads the list through RecyclerView.getChildAt, so row
 * indexes are on-screen child positions. Each user action is followed by idle(), which runs the
 * main looper's tasks that fall due within 300 ms. Results then show in the views.
 */
package rj.software.vidjetplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import rj.software.vidjetplayer.host.DeviceRule;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen size so that the rows used by index are laid out as children of
 * the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class SelectionTest {
    /**
     * The rule supplies the storage directory that the assertions read files from.
     */
    @Rule public DeviceRule device = new DeviceRule();
    private MainActivity main;
    private RecyclerView rv;

    /**
     * Runs before each test: creates, starts and resumes the activity, then idles so the folder
     * rows are bound before any row(i) call.
     */
    @Before public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rv = main.findViewById(R.id.recyclerView);
        idle();
    }

    /**
     * Advances the main looper by 300 ms and runs every task due in that time, including delayed
     * ones.
     */
    private void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300)); }

    /**
     * getChildAt counts only the views on screen, so i matches an adapter position only while the
     * list is not scrolled.
     */
    private View row(int i) { return rv.getChildAt(i).findViewById(R.id.linearLayout); }

    /**
     * A row counts as selected only when its check image is VISIBLE. INVISIBLE and GONE both read
     * as unselected.
     */
    private boolean checked(int i) { return row(i).findViewById(R.id.checkImage).getVisibility() == View.VISIBLE; }

    /**
     * Clicks a view of the activity by id, such as an action-bar action, then lets the work it
     * posts run.
     */
    private void act(int id) { main.findViewById(id).performClick(); idle(); }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads a new share. A test
     * that shares twice must call this once per share.
     */
    private List<String> shared() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> out = new ArrayList<>();
        // The expected URIs keep the order in which EXTRA_STREAM lists them.
        for (Uri u : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) out.add(u.toString());
        return out;
    }

    /**
     * Builds the content URI that the app's provider is expected to give a path under the storage
     * root. Example: uri("Welcome.mp4") gives ".../external/Welcome.mp4".
     */
    private static String uri(String p) { return "content://rj.software.vidjetplayer.provider/external/" + p; }

    @Test public void selectShareSelectAllAndDeleteFolders() {
        // The long click on the first folder starts selection mode with that folder checked.
        row(0).performLongClick();
        idle();
        assertTrue(checked(0));
        act(R.id.share);
        assertEquals(Arrays.asList(uri("DCIM/Camera/VID_20240315_101530.mp4"), uri("DCIM/Camera/VID_20240316_184502.mp4")), shared());
        // Sharing must also clear the selection.
        assertFalse(checked(0));

        row(1).performLongClick();
        idle();
        // Select-all after a single long click should check all three rows and put the count in
        // the title.
        act(R.id.select);
        assertTrue(checked(0) && checked(1) && checked(2));
        assertEquals("3 selected", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
        // In selection mode a plain click toggles the third row off, so only the first two folders
        // go into the delete dialog.
        row(2).performClick();
        idle();
        act(R.id.delete);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1. Camera\n2. Movies\n", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The folders' contents are gone, while the unselected file at the root stays.
        assertEquals(0, new File(device.storage(), "DCIM/Camera").list().length);
        assertEquals(0, new File(device.storage(), "Movies").list().length);
        assertTrue(new File(device.storage(), "Welcome.mp4").exists());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Internal", ((TextView) row(0).findViewById(R.id.textView1)).getText().toString());
        // A zero next-task time means nothing is left on the looper's schedule, so no repeating
        // task outlives the mode.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime()); // the modes' recounts ended
    }

    @Test public void shareGivesOneUriPerVideoOfTheSelectionOnly() {
        row(1).performLongClick();
        row(2).performLongClick();
        idle();
        act(R.id.share);
        // The space in the file name comes out percent-encoded as %20. Only the two selected rows
        // contribute URIs.
        assertEquals(Arrays.asList(uri("Movies/city_lights.mp4"), uri("Movies/Sunset%20Drive.mp4"), uri("Welcome.mp4")), shared());
        // Sharing ended selection mode, so this plain click opens the first folder instead of
        // toggling it.
        row(0).performClick();
        idle();
        row(1).performLongClick();
        idle();
        act(R.id.share);
        // Inside the folder, the long-clicked second video is the only one shared.
        assertEquals(Arrays.asList(uri("DCIM/Camera/VID_20240316_184502.mp4")), shared());
    }

    @Test public void deletingAVideoUpdatesItsFolderRow() {
        // The click opens the folder, and the long click then selects its first video.
        row(0).performClick();
        idle();
        row(0).performLongClick();
        idle();
        // The delete action asks first. The next line confirms with the positive button.
        act(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(device.storage(), "DCIM/Camera/VID_20240315_101530.mp4").exists());
        assertEquals(2, rv.getAdapter().getItemCount());
        // Back returns to the folder list, where the folder's video count now reads one.
        main.onBackPressed();
        idle();
        assertEquals("1", ((TextView) row(0).findViewById(R.id.textView2)).getText().toString());
    }
}
