/*
 * Robolectric tests for PlayActivity's tools: colour overlay, night mode, hiding the picture,
 * rotation, fit/fill, lock, background play with notification buttons, touch gestures and VIEW
 * intents from other apps. play() keeps the controller in ctl and records the screen width w and
 * the touch view's mid-height y; drags at w/4 hit the brightness half and drags at 3w/4 the volume
 * half. Notification buttons are clicked by inflating the posted RemoteViews.
 */
package rj.software.vidjetplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import rj.software.vidjetplayer.host.DeviceRule;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerToolsTest {
    @Rule public DeviceRule device = new DeviceRule();

    private static final String MOVIES = DeviceRule.STORAGE + "/Movies/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests set STREAM_MUSIC to 7 before playing, so the volume percentages start from a known
     * level.
     */
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The controller of the latest play(); the background test uses it to pause, stop and destroy
     * the activity.
     */
    private ActivityController<PlayActivity> ctl;
    /**
     * Set by each play() call; drag coordinates are derived from them, so play() must run first.
     */
    private int w, y;

    private PlayActivity play(Intent i) {
        ctl = Robolectric.buildActivity(PlayActivity.class, i).setup();
        idle(100);
        PlayActivity a = ctl.get();
        w = a.getWindow().getDecorView().getDisplay().getWidth();
        // Half the touch view's height, the vertical start point of every drag.
        y = a.findViewById(R.id.touchview).getHeight() / 2;
        return a;
    }

    /**
     * Starts playback by file path with sort 0, without going through MainActivity.
     */
    private PlayActivity play(String name) {
        return play(new Intent(app, PlayActivity.class).putExtra("path", MOVIES + name).putExtra("sort", 0)
            .setAction("rj.software.vidjetplayer.ACTION_CANCEL"));
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens the options popup, then triggers the menu item id as a user choice would.
     */
    private static void menu(Activity a, int id) {
        a.findViewById(R.id.options).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Throws ClassCastException unless the view's background is a ColorDrawable.
     */
    private static int color(Activity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Notification id 9 as the activity posts it; null once it has been cancelled.
     */
    private Notification note(Activity a) {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
    }

    /**
     * Inflates the big or the collapsed RemoteViews into real views, so their buttons can be
     * clicked and their text read.
     */
    private View noteView(Activity a, boolean big) {
        Notification n = note(a);
        return (big ? n.bigContentView : n.contentView).apply(app, new FrameLayout(app));
    }

    /**
     * The 400 ms idle lets the intent behind the button be handled before the caller asserts.
     */
    private void press(Activity a, int id) {
        noteView(a, true).findViewById(id).performClick();
        idle(400);
    }

    private String noteTitle(Activity a) {
        return ((TextView) noteView(a, false).findViewById(R.id.title)).getText().toString();
    }

    /**
     * DOWN at time 0, a MOVE whose added batch sample moves to (x, y) at time 20, and UP at time
     * 30. When start and end are the same no MOVE is sent, so the gesture is a tap.
     */
    private static void drag(Activity a, float x0, float y0, float x, float y) {
        View v = a.findViewById(R.id.touchview);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x || y0 != y) {
            MotionEvent m = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x0, y0, 0);
            m.addBatch(20, x, y, 1, 1, 0);
            v.dispatchTouchEvent(m);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Each swatch must paint the preview with its own colour; the alpha is masked off, so only RGB
     * is compared.
     */
    @Test
    public void eyeProtectionColoursTheOverlay() {
        PlayActivity a = play("city_lights.mp4");
        menu(a, R.id.color);
        Dialog d = ShadowDialog.getLatestDialog();
        // each swatch shows the colour its tap gives the preview
        for (int id : new int[] {R.id.black, R.id.blue, R.id.green, R.id.red, R.id.yellow, R.id.pink}) {
            d.findViewById(id).performClick();
            assertEquals(((ColorDrawable) d.findViewById(id).getBackground()).getColor() & 0xFFFFFF, ((ColorDrawable) d.findViewById(R.id.progressImg).getBackground()).getColor() & 0xFFFFFF);
        }
        d.findViewById(R.id.green).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.greenImage).getVisibility());
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(128);
        // Green with the slider at 128 gives an overlay of alpha 128 over green's RGB, 76,175,80.
        d.findViewById(R.id.done).performClick();
        assertFalse(d.isShowing());
        assertEquals(Color.argb(128, 76, 175, 80), color(a, R.id.ll));

        menu(a, R.id.color);
        ShadowDialog.getLatestDialog().findViewById(R.id.customBtn).performClick();
        d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.r, R.id.g, R.id.b, R.id.a};
        // The r, g, b and a bars get 10, 20, 30 and 40, so the overlay becomes argb(40, 10, 20,
        // 30).
        for (int i = 0; i < 4; i++) ((SeekBar) d.findViewById(ids[i])).setProgress(10 * i + 10);
        assertEquals("20", ((TextView) d.findViewById(R.id.gText)).getText().toString());
        d.findViewById(R.id.done).performClick();
        assertEquals(Color.argb(40, 10, 20, 30), color(a, R.id.ll));
    }

    /**
     * Checks night-mode tint on and off, hiding the video while it plays, rotation between the two
     * sensor orientations, fit then fill then fit, and the lock screen.
     */
    @Test
    public void nightModeHideRotateFitFillAndLock() {
        PlayActivity a = play("Sunset Drive.mp4");
        menu(a, R.id.nightMode);
        assertEquals(0x5F000000, color(a, R.id.nm));
        menu(a, R.id.nightMode);
        assertEquals(Color.TRANSPARENT, color(a, R.id.nm));

        View pv = a.findViewById(R.id.playerView);
        menu(a, R.id.hide);
        // Hiding only sets alpha to 0; the next check shows that playback keeps running.
        assertEquals(0f, pv.getAlpha(), 0);
        long pos = a.exoPlayer.getCurrentPosition();
        idle(1000);
        assertTrue(a.exoPlayer.getPlayWhenReady() && a.exoPlayer.getCurrentPosition() >= pos + 900);
        menu(a, R.id.hide);
        assertEquals(1f, pv.getAlpha(), 0);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        a.findViewById(R.id.rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());

        View frame = ((ViewGroup) pv).getChildAt(0);
        // The video frame starts at 180 px high; transform makes it fill the player view's height,
        // and a second press returns it to 180.
        assertEquals(180, frame.getHeight());
        a.findViewById(R.id.transform).performClick();
        idle(100);
        assertEquals(pv.getHeight(), frame.getHeight());
        a.findViewById(R.id.transform).performClick();
        idle(100);
        assertEquals(180, frame.getHeight());

        // Locking hides both bars and shows only the locked badge.
        menu(a, R.id.lock);
        assertEquals(View.GONE, shown(a, R.id.topLayout));
        assertEquals(View.GONE, shown(a, R.id.mediaController));
        assertEquals(View.VISIBLE, shown(a, R.id.locked));
        int r = w * 3 / 4;
        // A drag on the volume half while locked is checked against the text and hides the badge;
        // a tap brings the badge back but not the controller.
        drag(a, r, y, r, y - 40);
        assertEquals("0%", text(a, R.id.volumeText));
        assertEquals(View.GONE, shown(a, R.id.locked));
        drag(a, r, y, r, y);
        assertEquals(View.VISIBLE, shown(a, R.id.locked));
        assertEquals(View.GONE, shown(a, R.id.mediaController));
        // Clicking the badge restores both bars and hides the badge again.
        a.findViewById(R.id.locked).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.topLayout));
        assertEquals(View.VISIBLE, shown(a, R.id.mediaController));
        assertEquals(View.GONE, shown(a, R.id.locked));
    }

    /**
     * With background play on, pause and stop leave the player running and a notification posted;
     * its buttons change the video, play state and position, and close stops everything.
     */
    @Test
    public void backgroundPlayWithNotificationButtons() {
        PlayActivity a = play("city_lights.mp4");
        menu(a, R.id.bgPlay);
        ctl.pause().stop();
        idle(500);
        assertTrue(a.exoPlayer.getPlayWhenReady() && a.exoPlayer.getCurrentPosition() >= 500);
        assertEquals("city_lights.mp4", noteTitle(a));
        press(a, R.id.next);
        assertEquals("Sunset Drive.mp4", noteTitle(a));
        assertTrue(a.exoPlayer.getPlayWhenReady());
        press(a, R.id.play);
        assertFalse(a.exoPlayer.getPlayWhenReady());
        press(a, R.id.forward);
        // Forward from near the start of the 6 s clip lands on 6000, and rewind lands on 0.
        assertEquals(6000, a.exoPlayer.getCurrentPosition());
        press(a, R.id.rewind);
        assertEquals(0, a.exoPlayer.getCurrentPosition());
        press(a, R.id.play);
        assertTrue(a.exoPlayer.getPlayWhenReady());
        press(a, R.id.previous);
        assertEquals("city_lights.mp4", noteTitle(a));
        // Tapping the notification body sends an ACTION_OPEN intent.
        assertEquals("rj.software.vidjetplayer.ACTION_OPEN", shadowOf(note(a).contentIntent).getSavedIntent().getAction());
        press(a, R.id.close);
        assertFalse(a.exoPlayer.getPlayWhenReady());
        // Close both pauses playback and removes notification 9.
        assertNull(note(a));
        ctl.destroy();
        idle(1000); // nothing of the player is left running
        // Duration.ZERO means the main looper has no scheduled tasks left.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * A tap toggles the controller and top bar, a vertical drag on the right changes volume, one
     * on the left changes brightness, and a horizontal drag seeks.
     */
    @Test
    public void gesturesTapVolumeBrightnessSeek() {
        am.setStreamVolume(STREAM_MUSIC, 7, 0);
        PlayActivity a = play("Sunset Drive.mp4");
        drag(a, w / 4, y, w / 4, y);
        assertEquals(View.GONE, shown(a, R.id.mediaController));
        assertEquals(View.GONE, shown(a, R.id.topLayout));
        drag(a, w / 4, y, w / 4, y);
        assertEquals(View.VISIBLE, shown(a, R.id.mediaController));

        // A 40 px downward drag on the volume half lowers the stream from 7 to 6 and shows "41%"
        // without opening the controller.
        drag(a, w * 3 / 4, y, w * 3 / 4, y + 40);
        assertEquals("41%", text(a, R.id.volumeText));
        assertEquals(6, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(View.VISIBLE, shown(a, R.id.mediaController));

        drag(a, w / 4, y, w / 4, y - 40);
        assertEquals("1%", text(a, R.id.brightnessText));
        // The brightness percentage becomes the window's screenBrightness as a fraction: 1% gives
        // 0.01.
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 1e-6);

        long pos = a.exoPlayer.getCurrentPosition();
        // A 15 px horizontal drag seeks exactly 4000 ms and updates the bar and the time text to
        // match.
        drag(a, w / 4, y, w / 4 + 15, y);
        assertEquals(pos + 4000, a.exoPlayer.getCurrentPosition());
        assertEquals(pos + 4000, ((SeekBar) a.findViewById(R.id.mediacontroller_progress)).getProgress());
        assertEquals(new Helper().stringForTime(pos + 4000), text(a, R.id.playText));
    }

    /**
     * Opens a VIEW intent for each of four URI kinds and checks the title, the 2 s duration, that
     * playback started, and that previous and next are dimmed.
     */
    @Test
    public void opensVideoFromAnotherApp() throws Exception {
        Uri media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The media store row for city_lights gives the id for the content URI built below.
        Cursor c = app.getContentResolver().query(media, new String[] {"_id"}, "_data=?", new String[] {MOVIES + "city_lights.mp4"}, null);
        assertTrue(c.moveToFirst());
        File chat = new File(DeviceRule.STORAGE + "/Download/From chat.mp4");
        chat.getParentFile().mkdirs();
        Files.copy(new File(MOVIES + "city_lights.mp4").toPath(), chat.toPath());
        // the media store's row, a file: URI, one with an encoded space, another app's FileProvider
        for (Uri u : new Uri[] {ContentUris.withAppendedId(media, c.getLong(0)), Uri.fromFile(new File(MOVIES + "city_lights.mp4")),
                Uri.fromFile(chat), Uri.parse("content://rj.software.vidjetplayer.provider/external/Movies/city_lights.mp4")}) {
            // A VIEW intent carries no "path" extra, so the activity must resolve the file from
            // the URI.
            PlayActivity a = play(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/mp4"));
            // getPath() decodes %20, so the chat file must show "From chat.mp4" with a real space.
            assertEquals(u.getPath().endsWith("chat.mp4") ? "From chat.mp4" : "city_lights.mp4", text(a, R.id.titleText));
            assertEquals("00:02 2000", text(a, R.id.songTime) + " " + a.exoPlayer.getDuration());
            idle(500);
            assertTrue(a.exoPlayer.getPlayWhenReady() && a.exoPlayer.getCurrentPosition() >= 500);
            // Image alpha 100 marks previous and next as dimmed, since a video opened this way has
            // no list.
            assertEquals(100, ((ImageView) a.findViewById(R.id.previous)).getImageAlpha());
            assertEquals(100, ((ImageView) a.findViewById(R.id.next)).getImageAlpha());
        }
        PlayActivity a = play(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(chat), "video/mp4"));
        a.findViewById(R.id.repeat).performClick(); // repeat all: a video with no list starts again
        idle(2100);
        assertFalse(a.isFinishing());
        assertTrue(a.exoPlayer.getPlayWhenReady() && a.exoPlayer.getCurrentPosition() < 1000);
    }

    /**
     * The percentage and the stream stay in 0..100 and 0..max however many drags are made.
     */
    @Test
    public void volumeAndBrightnessMoveOneStepPerDragWithinZeroToHundred() {
        am.setStreamVolume(STREAM_MUSIC, 7, 0);
        PlayActivity a = play("Sunset Drive.mp4");
        int r = w * 3 / 4, l = w / 4;
        // A 2 px drag and then a 200 px drag up leave the text at "44%" with the stream still at
        // 7.
        drag(a, r, y, r, y - 2);
        drag(a, r, y, r, y - 200);
        assertEquals("44%", text(a, R.id.volumeText));
        assertEquals(7, am.getStreamVolume(STREAM_MUSIC));
        // Downward drags of 1, 101 and 201 px end at "41%" and stream 6.
        for (int i = 0; i < 3; i++) drag(a, r, y, r, y + 100 * i + 1);
        assertEquals("41%", text(a, R.id.volumeText));
        assertEquals(6, am.getStreamVolume(STREAM_MUSIC));
        // Fifty 100 px drags down clamp at "0%" and stream 0.
        for (int i = 0; i < 50; i++) drag(a, r, y, r, y + 100);
        assertEquals("0%", text(a, R.id.volumeText));
        assertEquals(0, am.getStreamVolume(STREAM_MUSIC));
        // A hundred and ten small drags up clamp at "100%" and the stream's maximum.
        for (int i = 0; i < 110; i++) drag(a, r, y, r, y - 3);
        assertEquals("100%", text(a, R.id.volumeText));
        assertEquals(am.getStreamMaxVolume(STREAM_MUSIC), am.getStreamVolume(STREAM_MUSIC));

        // One 100 px drag down on the left takes brightness to "0%" and screenBrightness to
        // exactly 0.
        drag(a, l, y, l, y + 100);
        assertEquals("0%", text(a, R.id.brightnessText));
        assertEquals(0f, a.getWindow().getAttributes().screenBrightness, 0);
        drag(a, l, y, l, y - 1);
        drag(a, l, y, l, y - 200);
        assertEquals("2%", text(a, R.id.brightnessText));
        // A hundred and ten drags up clamp at "100%" and 1.0.
        for (int i = 0; i < 110; i++) drag(a, l, y, l, y - 5);
        assertEquals("100%", text(a, R.id.brightnessText));
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
    }
}
