/*
 * Robolectric tests that drive MainActivity's browser over the storage DeviceRule prepares. They
 * check folder rows, video rows, sorting, grid layout, refresh, search, settings and the NEW
 * badge. Each test calls start() to build the activity and find its MainFragement, then acts
 * through menu and view clicks. The main looper is idled after each step, so posted work has
 * landed before rows() flattens the RecyclerView children into pipe-joined text. The "currentDur"
 * preferences hold the kept sort choice and grid flag, and the default preferences hold the
 * settings switches. Reloads that finish off the main looper are awaited with waitRefresh().
 */
package rj.software.vidjetplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rj.software.vidjetplayer.host.DeviceRule;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Sets up the device storage the tests read and scan; its STORAGE path prefixes every file
     * path used here.
     */
    @Rule
    public DeviceRule device = new DeviceRule();
    /**
     * Ends in "/" so paths such as S + "Movies/a.mp4" join without another separator.
     */
    private static final String S = DeviceRule.STORAGE + "/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the kept "sort" index and "isGrid" flag back from this preferences file.
     */
    private final SharedPreferences sp = app.getSharedPreferences("currentDur", 0);
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private MainFragement f;

    private void start() {
        start(new Intent(app, MainActivity.class));
    }

    /**
     * setup() takes the activity through create, start and resume before the fragment is looked
     * up. A later start() replaces ctl, a and f, so the helpers always act on the newest activity.
     */
    private void start(Intent intent) {
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = ctl.get();
        f = (MainFragement) a.getSupportFragmentManager().findFragmentById(R.id.fragement_container);
        idle();
    }

    /**
     * Runs the main-looper tasks due within 300 ms of fake time, enough for the work the screens
     * post after a change.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private RecyclerView rv(int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Idles first so pending adapter changes are laid out, then reads only the attached row views.
     * The leading "|" is stripped, so a folder row reads e.g. "Camera|2|38 KB|2", and a row with
     * no visible TextView reads "".
     */
    private List<String> rows(int id) {
        idle();
        List<String> out = new ArrayList<>();
        RecyclerView r = rv(id);
        for (int i = 0; i < r.getChildCount(); i++) out.add(texts(r.getChildAt(i)).replaceFirst("^\\|", ""));
        return out;
    }

    private List<String> rows() {
        return rows(R.id.recyclerView);
    }

    /**
     * Depth-first walk that prefixes each visible TextView's text with "|". A view that is not
     * VISIBLE skips its whole subtree, so hidden labels drop out of the row text.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? "|" + ((TextView) v).getText() : "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Clicks R.id.linearLayout on every row whose R.id.textView1 equals the folder name exactly.
     * It idles before so the rows exist, and after so the folder's videos are shown.
     */
    private void open(String folder) {
        RecyclerView r = rv(R.id.recyclerView);
        idle();
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView t = r.getChildAt(i).findViewById(R.id.textView1);
            if (t != null && t.getText().toString().equals(folder)) r.getChildAt(i).findViewById(R.id.linearLayout).performClick();
        }
        idle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private String title() {
        return a.getSupportActionBar().getTitle().toString();
    }

    /**
     * Opens the sort dialog, selects list item choice and confirms with the positive button; that
     * index is what later appears as "sort" in sp.
     */
    private void sort(int choice) {
        menu(R.id.sortBy);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, choice, choice);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Polls for up to 5 s of wall time, sleeping 50 ms and idling between checks, until the
     * adapter holds items again. A refresh empties the list first, so a non-zero count marks the
     * end of the reload. The spinner must be off by then.
     */
    private void waitRefresh() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; f.adapter.getItemCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(f.refreshLayout.isRefreshing());
    }

    /**
     * Creates the target's parent folders first because Files.copy fails without them; the copy
     * appears in the app only after device.scanMedia().
     */
    private static void copy(String from, String to) throws Exception {
        new File(S + to).getParentFile().mkdirs();
        Files.copy(new File(S + from).toPath(), new File(S + to).toPath());
    }

    @Test
    public void foldersShowCountSizeNewBadgeAndAdLast() {
        start();
        assertEquals("Media Folders", title());
        // Each folder row is name, video count, total size and NEW count. The trailing "" is the
        // ad row, which the next line confirms as view type 1.
        assertEquals(asList("Camera|2|38 KB|2", "Movies|2|71 KB|2", "Internal|1|13 KB|1", ""), rows());
        assertEquals(1, f.adapter.getItemViewType(3));
        assertTrue(device.mediaCursorsClosed());
        // After recreate() the old activity is destroyed, so the fragment has to be looked up
        // again before rows() can read the rebuilt list.
        ctl.recreate(); // the framework rebuilds the restored fragment
        a = ctl.get();
        f = (MainFragement) a.getSupportFragmentManager().findFragmentById(R.id.fragement_container);
        assertEquals(asList("Camera|2|38 KB|2", "Movies|2|71 KB|2", "Internal|1|13 KB|1", ""), rows());
    }

    @Test
    public void openFolderShowsVideosUpBackReturnAndBackFinishes() {
        // Recording city_lights in NewDatabase removes its NEW badge. lwtDatabase stores 1000 for
        // it, which the row's progress bar shows against the 2000 ms duration; the unrecorded
        // video's bar stays GONE.
        new NewDatabase(app).add(S + "Movies/city_lights.mp4");
        new lwtDatabase(app).add(S + "Movies/city_lights.mp4", "1000");
        start();
        open("Movies");
        assertEquals("Movies", title());
        assertEquals(asList("00:02|city_lights", "NEW|00:06|Sunset Drive", ""), rows());
        assertEquals(1, f.adapter.getItemViewType(2));
        android.widget.ProgressBar pb = rv(R.id.recyclerView).getChildAt(0).findViewById(R.id.pb);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(1000, pb.getProgress());
        assertEquals(2000, pb.getMax());
        assertEquals(View.GONE, rv(R.id.recyclerView).getChildAt(1).findViewById(R.id.pb).getVisibility());
        // The up arrow returns to the folder list, where Movies' NEW count has dropped from 2 to 1
        // because one of its files is recorded.
        menu(android.R.id.home);
        assertEquals("Media Folders", title());
        assertEquals("Movies|2|71 KB|1", rows().get(1));
        open("Camera");
        assertEquals("NEW|00:03|VID_20240315_101530", rows().get(0));
        // Back inside a folder returns to the folder list without finishing; only a second back at
        // the top finishes the activity.
        a.onBackPressed();
        idle();
        assertEquals("Media Folders", title());
        assertEquals(4, rows().size());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sortEachChoiceReordersAndIsKept() {
        start();
        open("Camera");
        // Each of the six choices is saved as "sort" when confirmed. Even indexes put one Camera
        // clip first and odd indexes the other, and the ad stays in third place.
        for (int p = 0; p < 6; p++) {
            sort(p);
            assertEquals(p, sp.getInt("sort", -1));
            assertTrue(rows().get(0).endsWith(p % 2 == 0 ? "VID_20240315_101530" : "VID_20240316_184502"));
            assertEquals("", rows().get(2));
        }
    }

    @Test
    public void gridToggleKeptAndColumnsFollowOrientation() {
        // In portrait the grid has 3 columns, and the span lookup gives the ad at position 3 the
        // full width of 3. Landscape gives the folder list 6 columns, while a folder's video grid
        // stays at 3. A fresh start keeps both the grid and the landscape count.
        start();
        menu(R.id.viewBy);
        assertTrue(sp.getBoolean("isGrid", false));
        GridLayoutManager g = (GridLayoutManager) rv(R.id.recyclerView).getLayoutManager();
        assertEquals(3, g.getSpanCount());
        assertEquals(3, g.getSpanSizeLookup().getSpanSize(3));
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        idle();
        assertEquals(6, ((GridLayoutManager) rv(R.id.recyclerView).getLayoutManager()).getSpanCount());
        open("Movies");
        assertEquals(3, ((GridLayoutManager) rv(R.id.recyclerView).getLayoutManager()).getSpanCount());
        start();
        assertEquals(6, ((GridLayoutManager) rv(R.id.recyclerView).getLayoutManager()).getSpanCount());
        menu(R.id.viewBy);
        assertFalse(rv(R.id.recyclerView).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(sp.getBoolean("isGrid", true));
    }

    @Test
    public void refreshFromMenuAndBySwipeReloads() throws Exception {
        start();
        copy("Welcome.mp4", "Clips/new.mp4");
        device.scanMedia();
        // Refresh clears the list and shows the spinner at once. The scanned Clips folder appears,
        // fourth, only after the reload.
        menu(R.id.refresh);
        assertTrue(f.refreshLayout.isRefreshing());
        assertEquals(0, rows().size());
        waitRefresh();
        assertEquals("Clips|1|13 KB|1", rows().get(3));
        open("Movies");
        copy("Welcome.mp4", "Movies/a.mp4");
        device.scanMedia();
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called as a swipe would.
        java.lang.reflect.Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(f.refreshLayout)).onRefresh();
        assertEquals(0, rows().size());
        waitRefresh();
        assertEquals(asList("NEW|00:01|a", "NEW|00:02|city_lights", "NEW|00:06|Sunset Drive", ""), rows());
    }

    @Test
    public void openedIntoAFolderRefreshesThatFolder() throws Exception {
        // Launching with isFile false and the vPath of a file opens straight into that file's
        // folder, and refresh then reloads that folder, not the folder list.
        start(new Intent(app, MainActivity.class).putExtra("isFile", false).putExtra("vPath", S + "Movies/city_lights.mp4"));
        assertEquals("Movies", title());
        copy("Welcome.mp4", "Movies/a.mp4");
        device.scanMedia();
        menu(R.id.refresh);
        waitRefresh();
        assertEquals(asList("NEW|00:01|a", "NEW|00:02|city_lights", "NEW|00:06|Sunset Drive", ""), rows());
    }

    /**
     * Returns the first EditText in depth-first order whose hint equals the text, or null if there
     * is none.
     */
    private static EditText find(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void searchByNameAndTapPlays() {
        start();
        // The search matches names without regard to case: "vid_2024" finds the upper-case Camera
        // names and "SUNSET" finds "Sunset Drive". Results fill a separate list while the main
        // list is GONE. Tapping a result starts PlayActivity with the full path and isFromSearch
        // set, and the main list shows again.
        menu(R.id.app_bar_search);
        EditText e = find(a.getWindow().getDecorView(), "Search video");
        e.setText("vid_2024");
        assertEquals(asList("NEW|00:03|VID_20240315_101530", "NEW|00:04|VID_20240316_184502"), rows(R.id.searchRecyclerView));
        assertEquals(View.GONE, rv(R.id.recyclerView).getVisibility());
        e.setText("SUNSET");
        assertEquals(asList("NEW|00:06|Sunset Drive"), rows(R.id.searchRecyclerView));
        rv(R.id.searchRecyclerView).getChildAt(0).findViewById(R.id.linearLayout).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(S + "Movies/Sunset Drive.mp4", i.getStringExtra("path"));
        assertTrue(i.getBooleanExtra("isFromSearch", false));
        assertEquals(View.VISIBLE, rv(R.id.recyclerView).getVisibility());
    }

    /**
     * Robolectric records the started intent without launching it, so SettingsActivity is built
     * from it by hand while the main activity is paused and stopped. Each key is clicked where the
     * list item is the same object as findPreference(k); naming a key twice across calls flips it
     * back. Restarting the main activity then runs its resume path, so the rows reflect the new
     * values.
     */
    private void settings(String... keys) {
        menu(R.id.Settings);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        ctl.pause().stop();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        idle();
        PreferenceFragment pf = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        ListView lv = pf.getView().findViewById(android.R.id.list);
        for (String k : keys)
            for (int p = 0; p < lv.getCount(); p++)
                if (lv.getItemAtPosition(p) == pf.findPreference(k)) lv.performItemClick(lv.getChildAt(p), p, p);
        s.finish();
        ctl.restart().resume();
        idle();
    }

    @Test
    public void settingsSwitchesHideFolderCountAndSize() {
        start();
        settings("showSize");
        // With showSize off, the size column disappears. The next call turns size back on and
        // switches off showLength and resume, so the video count goes and the size returns.
        assertEquals("Camera|2|2", rows().get(0));
        settings("showSize", "showLength", "resume");
        assertEquals("Camera|38 KB|2", rows().get(0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("resume", true));
    }

    @Test
    public void newBadgeCountsUnplayedAndStaleRecordsAreDropped() {
        // Recording Welcome.mp4 leaves Internal with no NEW count. Adding the same Camera path
        // twice still counts once, so Camera shows 1. A record whose file does not exist is
        // removed while the folders load.
        NewDatabase db = new NewDatabase(app);
        db.add(S + "Welcome.mp4");
        db.add(S + "DCIM/Camera/VID_20240315_101530.mp4");
        db.add(S + "DCIM/Camera/VID_20240315_101530.mp4");
        db.add(S + "gone.mp4");
        start();
        assertEquals(asList("Camera|2|38 KB|1", "Movies|2|71 KB|2", "Internal|1|13 KB", ""), rows());
        assertFalse(new NewDatabase(app).showNewList().contains(S + "gone.mp4"));
    }

    @Test
    public void keptSortIsRereadOnRestartAndRefresh() throws Exception {
        start();
        // Choice 5 is saved, and a newly built activity reads it back. Picking 0 and then
        // cancelling keeps 5, and a refresh still applies that order.
        sort(5);
        start();
        open("Camera");
        assertTrue(rows().get(0).endsWith("VID_20240316_184502"));
        menu(R.id.sortBy);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 0, 0);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(5, sp.getInt("sort", -1));
        menu(R.id.refresh);
        waitRefresh();
        assertTrue(rows().get(0).endsWith("VID_20240316_184502"));
    }

    @Test
    public void bigFolderKeepsAdAtIndexSixAndEachVideoOnceAfterSorts() throws Exception {
        // Seven videos give eight adapter items, with the ad at index 6, between the sixth and
        // seventh video. Every sort keeps that layout, and all eight entries keep distinct paths,
        // so no video is duplicated or lost.
        for (int i = 1; i <= 7; i++) copy("Welcome.mp4", "Big/v" + i + ".mp4");
        device.scanMedia();
        start();
        open("Big");
        for (int p = 0; p < 6; p++) {
            sort(p);
            assertEquals(8, f.adapter.getItemCount());
            assertEquals(1, f.adapter.getItemViewType(6));
            assertEquals(8, f.videoList.stream().map(x -> x.path).distinct().count());
        }
    }
}
