/*
 * Tests of Helper's time and size formats and its six sort orders, of where ad rows go in the main
 * list, the playlist sheet and the status grid, and of the two position databases. Lists are
 * turned into space-separated strings, so each expected layout is a single assertion.
 */
package rj.software.vidjetplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import rj.software.vidjetplayer.host.DeviceRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public DeviceRule device = new DeviceRule();
    /**
     * The prefix that copy() and sheet() put before relative paths.
     */
    private static final String S = DeviceRule.STORAGE + "/";

    @Test
    public void timeIsMmSsBelowAnHourAndUnwrappedHoursFromIt() {
        Helper h = new Helper();
        assertEquals("00:00", h.stringForTime(999));
        assertEquals("01:05", h.stringForTime(65_999));
        assertEquals("59:59", h.stringForTime(3_599_999));
        assertEquals("01:00:00", h.stringForTime(3_600_000));
        assertEquals("01:02:05", h.stringForTime(3_725_000));
        assertEquals("25:00:01", h.stringForTime(90_001_000));
    }

    @Test
    public void fileSizeUnitBoundsTruncate() {
        Helper h = new Helper();
        long[] in = {0, 1024, 1025, 2047, 1048576, 1048577, 1073741824, 1073741825, 3221225471L};
        String[] out = {"0 B", "1024 B", "1 KB", "1 KB", "1024 KB", "1 MB", "1024 MB", "1 GB", "2 GB"};
        for (int i = 0; i < in.length; i++) assertEquals(out[i], h.setFileSize(in[i]));
    }

    /**
     * Codes 0 and 3 sort by name, ascending and descending, without case ("beta" before "Delta").
     * Codes 2 and 5 sort by the third constructor argument and codes 1 and 4 by the fourth, each
     * ascending and then descending. Ties keep input order (p1 before p4), and the "ad" entry
     * never appears.
     */
    @Test
    public void sortSixOrdersLeaveOutAdsAndKeepEqualKeysOnce() {
        assertEquals("p1 p4 p2 p3", sorted(0));
        assertEquals("p3 p2 p1 p4", sorted(3));
        assertEquals("p4 p1 p3 p2", sorted(1));
        assertEquals("p2 p1 p3 p4", sorted(4));
        assertEquals("p2 p4 p3 p1", sorted(2));
        assertEquals("p1 p3 p2 p4", sorted(5));
    }

    private static String sorted(int code) {
        // The ad marker is built with the two-argument constructor.
        ArrayList<ListInfo> l = new ArrayList<>(Arrays.asList(
                new ListInfo("p1", "beta", 3000, 5000), new ListInfo("ad", "0"),
                new ListInfo("p2", "Delta", 1000, 9000), new ListInfo("p3", "gamma", 2000, 5000),
                new ListInfo("p4", "beta", 1000, 1000)));
        new Helper().sort(code, l);
        StringBuilder b = new StringBuilder();
        for (ListInfo i : l) b.append(b.length() > 0 ? " " : "").append(i.path);
        return b.toString();
    }

    /**
     * With isFile true, the marker goes last. Otherwise it goes at index 6 once there are more
     * than 6 videos, and last when there are fewer. Any marker already in the list is removed
     * first, and an empty list stays empty.
     */
    @Test
    public void mainListAdMarkerIsLastForFoldersAndAtSixForVideos() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainFragement f = (MainFragement) a.getSupportFragmentManager().getFragments().get(0);
        f.isFile = true;
        assertEquals("v v v a", marked(f, 3, true));
        f.isFile = false;
        assertEquals("v v v v v v a v", marked(f, 7, true));
        assertEquals("v v v v v a", marked(f, 5, false));
        assertEquals("", marked(f, 0, true));
    }

    /**
     * oldMarker puts an "ad" entry first, to check that setAdInList leaves exactly one.
     */
    private static String marked(MainFragement f, int n, boolean oldMarker) {
        ArrayList<ListInfo> l = new ArrayList<>();
        if (oldMarker) l.add(new ListInfo("ad", "0"));
        for (int i = 0; i < n; i++) l.add(new ListInfo("v" + i, "v", 1, 1));
        f.setAdInList(l);
        StringBuilder b = new StringBuilder();
        for (ListInfo i : l) b.append(b.length() > 0 ? " " : "").append(i.path.equals("ad") ? "a" : "v");
        return b.toString();
    }

    /**
     * Joins the sheet's view types; for the 12-video Movies folder, type 1 sits at indexes 6 and
     * 12.
     */
    @Test
    public void playlistSheetPutsAdsAtEachSixthOrAfterTheCurrentVideo() throws Exception {
        assertEquals("2 1 2", sheet("DCIM/Camera/VID_20240315_101530.mp4"));
        for (int i = 0; i < 10; i++) copy("Movies/city_lights.mp4", "Movies/c" + i + ".mp4");
        device.scanMedia();
        assertEquals("2 2 2 2 2 2 1 2 2 2 2 2 1 2", sheet("Movies/city_lights.mp4"));
    }

    private String sheet(String path) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("path", S + path);
        PlayActivity p = Robolectric.buildActivity(PlayActivity.class, in).setup().get();
        idle();
        // Opening the sheet shows the BottomSheetDialog whose list is read below.
        p.findViewById(R.id.listImageView).performClick();
        idle();
        return types(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView2));
    }

    /**
     * Two media rows give "2 2 1". With three, a type-0 row comes before the final type 1; with
     * five, type 1 follows the fourth row.
     */
    @Test
    public void statusGridAdFollowsFourthOrEndsPaddedForOddCount() throws Exception {
        String st = "Whatsapp/Media/.Statuses/";
        assertEquals("2 2 1", status());
        copy(st + "8b21d6e0a4c9f713.mp4", st + "a.mp4");
        assertEquals("2 2 2 0 1", status());
        copy(st + "8b21d6e0a4c9f713.mp4", st + "b.mp4");
        copy(st + "8b21d6e0a4c9f713.mp4", st + "c.mp4");
        assertEquals("2 2 2 2 1 2", status());
    }

    private static String status() {
        Activity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        idle();
        return types(a.findViewById(R.id.recyclerView));
    }

    /**
     * Adding a path again makes its latest duration win, and an unknown or deleted path reads 0.
     * After deleting /a only /b is left, and deleting /x once leaves only /y.
     */
    @Test
    public void databasesAddDeleteByPathAndLastDurationWins() {
        Context c = RuntimeEnvironment.getApplication();
        lwtDatabase w = new lwtDatabase(c);
        w.add("/a", "1000");
        w.add("/b", "2000");
        w.add("/a", "3000");
        assertEquals(3000, w.getDuration("/a"));
        assertEquals(2000, w.getDuration("/b"));
        assertEquals(0, w.getDuration("/c"));
        w.deleteRecord("/a");
        assertEquals(0, w.getDuration("/a"));
        assertEquals(1, w.showList().size());
        NewDatabase n = new NewDatabase(c);
        n.add("/x");
        n.add("/y");
        n.add("/x");
        n.deleteRecord("/x");
        assertEquals(Collections.singletonList("/y"), n.showNewList());
        w.close();
        n.close();
    }

    /**
     * Joins getItemViewType for every adapter position, separated by spaces.
     */
    private static String types(RecyclerView r) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < r.getAdapter().getItemCount(); i++)
            b.append(i > 0 ? " " : "").append(r.getAdapter().getItemViewType(i));
        return b.toString();
    }

    /**
     * Copies a file under STORAGE; the sheet test calls scanMedia afterwards so the media store
     * sees the copies.
     */
    private static void copy(String from, String to) throws Exception {
        Files.copy(new File(S + from).toPath(), new File(S + to).toPath());
    }

    /**
     * Runs every task that is due now without moving the clock, unlike the timed idle in the other
     * test classes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
