/*
 * Robolectric tests that drive PlayActivity on the fake device that DeviceRule provides. Most
 * tests first open the Movies folder in MainActivity and tap a video row, so PlayActivity gets the
 * same intent the app would send. Time only moves when idle() advances the main looper by a fixed
 * number of milliseconds. Tests then check views, the "play" preferences and the two position
 * databases, and they read private audio effects by reflection. Several tests run PlayActivity to
 * destroy and then launch it again with the same intent, to prove that state survives the restart.
 */
package rj.software.vidjetplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import rj.software.vidjetplayer.host.DeviceRule;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * A fresh device for each test; the tests use its STORAGE root, scanMedia() after copying
     * files and mediaPlayersReleased() after destroy.
     */
    @Rule public DeviceRule device = new DeviceRule();
    /**
     * The full path is the key that lwtDatabase and NewDatabase are queried by, so it has to match
     * the path the activity plays.
     */
    private static final String SUNSET = DeviceRule.STORAGE + "/Movies/Sunset Drive.mp4";

    /**
     * Advances the looper clock by ms and runs every task that falls due in that window; player
     * progress and any postDelayed work move only through this.
     */
    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals s exactly, or null. The
     * loop checks instanceof ViewGroup on each pass, so leaf views are skipped.
     */
    private static TextView find(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    private static void tap(View root, String s) {
        // If the text is not on screen, find returns null and the next line throws
        // NullPointerException. The loop climbs to the first ancestor with a click listener,
        // because the label itself usually has none.
        View v = find(root, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(100);
    }

    /**
     * Resolves id against a Dialog, a View or an Activity; any other object fails the cast to
     * Activity. The unchecked cast lets callers assign the result straight to SeekBar, Switch and
     * other View types.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T v(Object in, int id) {
        return (T) (in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id));
    }

    /**
     * The 100 ms idle after the click lets the work the click posts run before the caller asserts.
     */
    private static void click(Object in, int id) {
        v(in, id).performClick();
        idle(100);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Object in, int id) {
        return ((TextView) v(in, id)).getText().toString();
    }

    // the intent MainFragement sends when a video row of the Movies folder is tapped
    private static Intent rowIntent(String video) {
        // Builds a new MainActivity on each call. getNextStartedActivity captures the intent
        // without launching it, and returns null if the taps started nothing.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        tap(m.getWindow().getDecorView(), "Movies");
        tap(m.getWindow().getDecorView(), video);
        return shadowOf(m).getNextStartedActivity();
    }

    /**
     * setup() runs the activity through create, start and resume; the 100 ms idle lets the player
     * prepare, so title, duration and bar max are set before callers read them.
     */
    private static ActivityController<PlayActivity> play(Intent i) {
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, i).setup();
        idle(100);
        return c;
    }

    /**
     * The bar's range is in milliseconds: its max equals the clip length, 6000 for the 6 s Sunset
     * Drive.
     */
    private static SeekBar bar(PlayActivity a) {
        return a.findViewById(R.id.mediacontroller_progress);
    }

    // a drag of the seek bar by the user
    private static void seek(PlayActivity a, int ms) {
        // setProgress alone does not report fromUser as true, so the listener is also called
        // directly with true, the way a real drag reports.
        bar(a).setProgress(ms);
        shadowOf(bar(a)).getOnSeekBarChangeListener().onProgressChanged(bar(a), ms, true);
    }

    /**
     * The name must match a field declared on PlayActivity, or getDeclaredField throws
     * NoSuchFieldException; the value is cast to AudioEffect.
     */
    private static AudioEffect fx(PlayActivity a, String name) throws Exception {
        Field f = PlayActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (AudioEffect) f.get(a);
    }

    // the host's equalizer reports a 0..0 level range: give it a phone's -15..15 dB first
    private static Dialog equalizer(PlayActivity a) throws Exception {
        ((Equalizer) fx(a, "equalizer")).setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        // Opens the options popup and then triggers its equalizer item; the latest dialog is
        // returned as the equalizer sheet.
        click(a, R.id.options);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.equalizer, 0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Mode 0 is MODE_PRIVATE. The tests read the keys speed, isChecked, reverb, bass, virt and
     * seek5 from this file.
     */
    private static SharedPreferences prefs(PlayActivity a) {
        return a.getSharedPreferences("play", 0);
    }

    /**
     * Play, pause, destroy, then check what was saved; relaunch to see the resume prompt; relaunch
     * again with the resume preference off.
     */
    @Test
    public void playsMarksPlayedKeepsPositionAndOffersResume() {
        Intent in = rowIntent("Sunset Drive");
        ActivityController<PlayActivity> c = play(in);
        PlayActivity a = c.get();
        assertEquals("Sunset Drive.mp4", text(a, R.id.titleText));
        assertEquals("00:06", text(a, R.id.songTime));
        // A 6 s clip gives a bar max of 6000 and shows "00:06".
        assertEquals(6000, bar(a).getMax());
        idle(2500);
        assertTrue(a.exoPlayer.getPlayWhenReady());
        // The paused position is captured here so it can be compared with the value that
        // lwtDatabase stores on destroy.
        int at = bar(a).getProgress();
        assertTrue(at >= 2000);
        click(a, R.id.play);
        assertFalse(a.exoPlayer.getPlayWhenReady());
        c.pause().stop().destroy();
        // After destroy, every media player the device handed out must have been released.
        assertTrue(device.mediaPlayersReleased());
        assertTrue(new NewDatabase(a).showNewList().contains(SUNSET));
        // The stored resume point equals the paused position exactly, because playback stopped at
        // the click above.
        assertEquals(at, new lwtDatabase(a).getDuration(SUNSET));

        c = play(in);
        // The second launch with a saved position opens an AlertDialog before playback starts.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sunset Drive", shadowOf(d).getTitle().toString());
        // The position at is at least 2000 and below 3000 after the 2500 ms idle, so stringForTime
        // truncates it to "00:02".
        assertEquals("Last watched time 00:02.", shadowOf(d).getMessage().toString());
        assertEquals("Resume", d.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Start Over", d.getButton(BUTTON_NEGATIVE).getText().toString());
        d.getButton(BUTTON_POSITIVE).performClick();
        idle(100);
        // Resume seeks to the stored point, so the position is at or after at.
        assertTrue(c.get().exoPlayer.getCurrentPosition() >= at);
        c.pause().stop().destroy();

        // Turns off the default "resume" preference, which the third launch must obey.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("resume", false).commit();
        a = play(in).get();
        // assertSame proves that no new dialog appeared: the latest is still the one from the
        // second launch.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(a.exoPlayer.getPlayWhenReady());
        assertTrue(a.exoPlayer.getCurrentPosition() < 1000);
    }

    /**
     * city_lights runs 2 s and Sunset Drive 6 s, and they are the folder's only two videos, in
     * that order; the idles are sized just past each clip's end.
     */
    @Test
    public void previousNextRepeatModesAndBackToFolderAtEnd() {
        PlayActivity a = play(rowIntent("city_lights")).get();
        click(a, R.id.next);
        assertEquals("Sunset Drive.mp4", text(a, R.id.titleText));
        // Next from the last video does nothing while repeat is off, so the title stays the same.
        click(a, R.id.next);
        assertEquals("Sunset Drive.mp4", text(a, R.id.titleText));
        click(a, R.id.previous);
        assertEquals("city_lights.mp4", text(a, R.id.titleText));
        // First repeat click: after city_lights ends (2100 ms), playback moves on to Sunset Drive,
        // and after 6100 ms it wraps back to city_lights.
        click(a, R.id.repeat);
        idle(2100);
        assertEquals("Sunset Drive.mp4", text(a, R.id.titleText));
        idle(6100);
        assertEquals("city_lights.mp4", text(a, R.id.titleText));
        // Second click: the same video restarts at its end, so the title is unchanged and the
        // position is back under 1000.
        click(a, R.id.repeat);
        idle(2100);
        assertEquals("city_lights.mp4", text(a, R.id.titleText));
        assertFalse(a.isFinishing());
        assertTrue(a.exoPlayer.getCurrentPosition() < 1000);
        // Third click: at the end, the activity finishes and starts MainActivity, but only once
        // the clip has ended, so nothing is started before the idle.
        click(a, R.id.repeat);
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(2100);
        assertTrue(a.isFinishing());
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Default true makes a missing extra fail; the activity must send isFile=false with the
        // path of the last video.
        assertFalse(back.getBooleanExtra("isFile", true));
        assertEquals(DeviceRule.STORAGE + "/Movies/city_lights.mp4", back.getStringExtra("vPath"));
    }

    /**
     * Saves a Sunset Drive resume point, then opens the playlist sheet from city_lights and checks
     * the progress of each row, including a larger folder where the ad row shifts positions.
     */
    @Test
    public void playlistSheetShowsWatchedProgressAndPlaysTapped() throws Exception {
        Intent city = rowIntent("city_lights");
        ActivityController<PlayActivity> c = play(rowIntent("Sunset Drive"));
        // Three seconds of play, so the position stored on destroy is over 1000 and gets kept.
        idle(3000);
        c.pause().stop().destroy();
        int saved = new lwtDatabase(c.get()).getDuration(SUNSET);
        assertTrue(saved > 1000);

        // The city intent was captured before the Sunset session, so it is reused here without
        // going back through MainActivity.
        PlayActivity a = play(city).get();
        click(a, R.id.listImageView);
        BottomSheetDialog s = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(s.isShowing());
        RecyclerView rv = s.findViewById(R.id.recyclerView2);
        // Three rows: city_lights (current) at 0, the ad row at 1, and Sunset Drive at 2.
        assertEquals(3, rv.getAdapter().getItemCount());
        // Row 2 shows the stored point over the clip length; the current row at 0 hides its bar.
        ProgressBar pb = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.pb);
        assertEquals(View.VISIBLE, pb.getVisibility());
        assertEquals(saved, pb.getProgress());
        assertEquals(6000, pb.getMax());
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pb).getVisibility());
        assertEquals("00:06", text(rv.findViewHolderForAdapterPosition(2).itemView, R.id.songDuration1));
        // Tapping a sheet row closes the sheet and, because Sunset Drive has a stored point, shows
        // the resume prompt; BUTTON_NEGATIVE is Start Over.
        tap(rv, "Sunset Drive");
        assertFalse(s.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        idle(500);
        assertEquals("Sunset Drive.mp4", text(a, R.id.titleText));
        assertTrue(a.exoPlayer.getPlayWhenReady());
        assertTrue(a.exoPlayer.getCurrentPosition() < 1000);

        // eight videos: the sheet's ad row comes sixth; c8 and c7 get resume points in the session
        File dir = new File(DeviceRule.STORAGE, "Clips");
        // Eight copies of the 6 s clip; scanMedia makes the media store list them, so the
        // activity's folder list includes them.
        dir.mkdirs();
        for (int i = 1; i <= 8; i++) Files.copy(new File(SUNSET).toPath(), new File(dir, "c" + i + ".mp4").toPath());
        device.scanMedia();
        // putExtra replaces the intent's "path", so the same folder intent now starts at c8.
        a = play(new Intent(city).putExtra("path", dir + "/c8.mp4")).get();
        idle(2000);
        // Leaving c8 after 2 s and then c7 after 1.5 s stores a point over 1000 for each; coming
        // back to c8 brings up its resume prompt, answered with Start Over.
        click(a, R.id.previous);
        idle(1500);
        click(a, R.id.next);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE).performClick();
        idle(500);
        click(a, R.id.listImageView);
        rv = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recyclerView2);
        // With the ad at index 5, c1..c5 fill 0..4, c6 is 6, c7 is 7 and c8 is 8.
        int c7 = progress(rv, 7).getProgress();
        assertEquals(new lwtDatabase(a).getDuration(dir + "/c7.mp4"), c7);
        assertTrue(c7 > 1000);
        // The current video's row follows the live seek bar, not the stored value.
        assertEquals(bar(a).getProgress(), progress(rv, 8).getProgress());
    }

    // the sheet's row at p, bound as the list binds it
    @SuppressWarnings("unchecked")
    private static ProgressBar progress(RecyclerView rv, int p) {
        // Binds row p into a newly created holder, so the row can be read whether or not the
        // RecyclerView has laid it out; getAdapter's wildcard type forces the unchecked cast.
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(p));
        ad.bindViewHolder(h, p);
        return h.itemView.findViewById(R.id.pb);
    }

    /**
     * Bar progress 0..250 maps to 0.5X..3.0X, with speed×100 = progress + 50: 50 is 1.0X, five
     * steps of 10 reach 100, shown as 1.5X and stored as 150.
     */
    @Test
    public void speedDialogSetsAndKeepsSpeed() {
        Intent in = rowIntent("city_lights");
        ActivityController<PlayActivity> c = play(in);
        PlayActivity a = c.get();
        click(a, R.id.speed);
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar sb = d.findViewById(R.id.speedbar);
        assertEquals(250, sb.getMax());
        assertEquals(50, sb.getProgress());
        for (int i = 0; i < 5; i++) click(d, R.id.inc);
        assertEquals("1.5X", text(d, R.id.speedText));
        // Cancel still applies and saves the chosen speed; the saved value is reloaded on the next
        // launch.
        click(d, R.id.cancel);
        assertFalse(d.isShowing());
        assertEquals(150, prefs(a).getInt("speed", 0));
        assertEquals("1.5X", text(a, R.id.speed));
        c.pause().stop().destroy();
        assertEquals("1.5X", text(play(in).get(), R.id.speed));
    }

    /**
     * A is set after about 2 s of play. Seeking back to 500 makes B earlier than A, so the toast
     * appears and B keeps its label. After 3 s more, B is accepted and playback loops.
     */
    @Test
    public void abRepeatLoopsBetweenPointsAndRefusesBBeforeA() {
        PlayActivity a = play(rowIntent("Sunset Drive")).get();
        click(a, R.id.abImg);
        assertEquals(View.VISIBLE, a.findViewById(R.id.abLayout).getVisibility());
        idle(2000);
        click(a, R.id.Abtn);
        long pointA = a.A;
        assertTrue(pointA >= 1500);
        assertEquals(new Helper().stringForTime(pointA), text(a, R.id.Abtn));
        seek(a, 500);
        click(a, R.id.Bbtn);
        assertEquals("A should not be greater than B", ShadowToast.getTextOfLatestToast());
        assertEquals("B", text(a, R.id.Bbtn));
        idle(3000);
        click(a, R.id.Bbtn);
        long pointB = a.B;
        assertTrue(pointB > pointA + 1000);
        // Twelve checks of 500 ms cover the whole 6 s clip, so without the loop the clip would
        // end; the 600 ms slack allows for the player running past B between checks.
        for (int i = 0; i < 12; i++) {
            idle(500);
            long p = a.exoPlayer.getCurrentPosition();
            assertTrue(p + " not in loop", p >= pointA && p <= pointB + 600);
        }
        assertFalse(a.isFinishing());
    }

    /**
     * The ±1500 level range set by equalizer() gives band bars a max of 3000, and band level =
     * progress − 1500: progress 2000 on seekbar5 (band 4) gives 500.
     */
    @Test
    public void equalizerSwitchEffectsAndSettingsAreKept() throws Exception {
        Intent in = rowIntent("city_lights");
        ActivityController<PlayActivity> c = play(in);
        PlayActivity a = c.get();
        Dialog d = equalizer(a);
        Switch sw = v(d, R.id.switch1);
        SeekBar band = v(d, R.id.seekbar5), bass = v(d, R.id.bassSeek), virt = v(d, R.id.vertSeek);
        Spinner reverb = v(d, R.id.reverb);
        assertEquals(3000, band.getMax());
        assertFalse(sw.isChecked() || band.isEnabled() || reverb.isEnabled());
        // Toggles on, off, on; each time, the preference, the four controls and the four effects
        // must all agree with the switch.
        for (boolean on : new boolean[]{true, false, true}) {
            sw.performClick();
            // The default !on makes a missing key fail the check.
            assertEquals(on, prefs(a).getBoolean("isChecked", !on));
            assertEquals(on, band.isEnabled() && bass.isEnabled() && virt.isEnabled() && reverb.isEnabled());
            for (String f : new String[]{"equalizer", "presetReverb", "bassBoost", "virtualizer"})
                assertEquals(on, fx(a, f).getEnabled());
        }
        // Spinner position 3 selects PRESET_LARGEROOM; the 100 ms idle lets the selection callback
        // run.
        reverb.setSelection(3);
        idle(100);
        assertEquals(PresetReverb.PRESET_LARGEROOM, ((PresetReverb) fx(a, "presetReverb")).getPreset());
        bass.setProgress(600);
        virt.setProgress(300);
        // Bass and virtualizer strengths equal the bar progress directly, with no offset.
        assertEquals(600, ((BassBoost) fx(a, "bassBoost")).getRoundedStrength());
        assertEquals(300, ((Virtualizer) fx(a, "virtualizer")).getRoundedStrength());
        band.setProgress(2000);
        // The band is driven as a user drag, with fromUser true, like seek() does for the play
        // bar.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 2000, true);
        assertEquals(500, ((Equalizer) fx(a, "equalizer")).getBandLevel((short) 4));
        // Close writes the five settings that the relaunch below reads back into the dialog.
        click(d, R.id.close);
        assertFalse(d.isShowing());
        assertEquals(3, prefs(a).getInt("reverb", 0));
        assertEquals(600, prefs(a).getInt("bass", 0));
        assertEquals(300, prefs(a).getInt("virt", 0));
        assertEquals(2000, prefs(a).getInt("seek5", 0));
        c.pause().stop().destroy();

        d = equalizer(play(in).get());
        assertTrue(((Switch) v(d, R.id.switch1)).isChecked());
        assertEquals(3, ((Spinner) v(d, R.id.reverb)).getSelectedItemPosition());
        assertEquals(600, ((SeekBar) v(d, R.id.bassSeek)).getProgress());
        assertEquals(2000, ((SeekBar) v(d, R.id.seekbar5)).getProgress());
    }

    /**
     * Checks the ends of the speed range: 0 is the lowest progress and 250 the highest.
     */
    @Test
    public void speedStepsStopAtHalfAndThreeTimes() {
        PlayActivity a = play(rowIntent("city_lights")).get();
        click(a, R.id.speed);
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar sb = v(d, R.id.speedbar);
        for (int i = 0; i < 5; i++) click(d, R.id.dec);
        assertEquals(0, sb.getProgress());
        // Progress 9 gives 59, shown as "0.6X".
        sb.setProgress(9);
        assertEquals("0.6X", text(d, R.id.speedText));
        // A step down from 9 would pass 0, so the progress stays 9 and the text switches to the
        // min_speed string.
        click(d, R.id.dec);
        assertEquals(9, sb.getProgress());
        assertEquals(a.getString(R.string.min_speed), text(d, R.id.speedText));
        // 245 plus one step lands on 250 and shows max_speed; a further step leaves it at 250.
        sb.setProgress(245);
        click(d, R.id.inc);
        assertEquals(250, sb.getProgress());
        assertEquals(a.getString(R.string.max_speed), text(d, R.id.speedText));
        click(d, R.id.inc);
        assertEquals(250, sb.getProgress());
        click(d, R.id.cancel);
        // Progress 250 + 50 = 300, shown as "3.0X".
        assertEquals(300, prefs(a).getInt("speed", 0));
        assertEquals("3.0X", text(a, R.id.speed));
    }

    /**
     * With the 6 s clip paused, each seek is followed by onPause, which stores the point. Only
     * positions more than 1000 ms from both ends are kept: 1000 and 5000 store 0, while 1001, 4999
     * and 3000 are kept.
     */
    @Test
    public void resumePointKeptOnlyMoreThanOneSecondFromBothEnds() {
        ActivityController<PlayActivity> c = play(rowIntent("Sunset Drive"));
        PlayActivity a = c.get();
        click(a, R.id.play);
        // 5000 and 1000 come after kept values, so the pairs also prove that an out-of-range
        // position clears an earlier stored point.
        for (int[] k : new int[][]{{1000, 0}, {5000, 0}, {1001, 1001}, {4999, 4999}, {5000, 0}, {3000, 3000}, {1000, 0}}) {
            seek(a, k[0]);
            idle(600);
            c.pause();
            assertEquals(k[1], new lwtDatabase(a).getDuration(SUNSET));
            c.resume();
        }
        // Leaving by previous stores 3000, so returning with next must show the resume prompt.
        seek(a, 3000);
        idle(600);
        click(a, R.id.previous);
        idle(600);
        click(a, R.id.next);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
