/*
 * Tests the stream and download menu dialogs, PlayActivity playing a handed-over stream, and
 * UrlExtractor against a LocalServer. setUp serves the storage's MP4 and three small pages,
 * registers the MP4's header duration with the shadow MediaMetadataRetriever, makes AsyncTask work
 * run inline and starts MainActivity. enter() types a URL into a menu dialog and confirms it.
 * Results are then read from started intents, toasts, dialog views and DownloadManager requests,
 * and tearDown closes the server so its default TLS settings are undone.
 */
package rj.software.vidjetplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import rj.software.vidjetplayer.host.DeviceRule;
import rj.software.vidjetplayer.host.Mp4Header;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkTest {
    @Rule
    public DeviceRule device = new DeviceRule();
    private LocalServer server;
    private String video;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        video = server.base + "/v.mp4";
        byte[] bytes = Files.readAllBytes(Paths.get(DeviceRule.STORAGE, "Welcome.mp4"));
        server.serve("/v.mp4", bytes);
        // /p has a title and an og:video pointing at the MP4; /n has only og:image; /q has an
        // og:video whose query uses an escaped &amp;.
        server.serve("/p", "<html><head>\n<title>Holiday</title>\n<meta property=\"og:video\" content=\"" + video + "\" />\n</head></html>");
        server.serve("/n", "<html><title>No video</title><meta property=\"og:image\" content=\"" + video + "\" /></html>");
        server.serve("/q", "<meta property=\"og:video\" content=\"" + video + "?a=1&amp;b=2\" />");
        // The phone's decoder for MediaMetadataRetriever: the duration from the served file's header.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Mp4Header.read(new ByteArrayInputStream(bytes)).durationMs));
        // AsyncTask work runs at once on the thread that submits it, instead of on a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void streamPlaysVideoAndPageUrlsAndRefusesBadOnes() {
        enter(R.id.stream, video);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
        // For a direct video URL, the title is the last path segment and stream is true.
        assertEquals(video + " v.mp4 true", i.getStringExtra("url") + " " + i.getStringExtra("title") + " " + i.getBooleanExtra("stream", false));
        enter(R.id.stream, server.base + "/p");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(video + " Holiday true", i.getStringExtra("url") + " " + i.getStringExtra("title") + " " + i.getBooleanExtra("stream", false));

        // An empty URL and a URL without a scheme are refused with toasts, while a plain http URL
        // is passed on unchanged; a video-site watch URL brings up a restrictions dialog.
        enter(R.id.stream, "");
        assertEquals("Please enter URL", ShadowToast.getTextOfLatestToast());
        enter(R.id.stream, video.replace("https:", "http:"));
        assertEquals(video.replace("https:", "http:"), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        enter(R.id.stream, "www.example.com/v.mp4");
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        enter(R.id.stream, "https://www.youtube.com/watch?v=abc");
        assertEquals("Youtube restrictions", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(R.id.stream, video);
        assertEquals("Network is not connected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void downloadShowsSheetForVideoAndPageUrlsAndReportsFailure() throws Exception {
        // While the gate holds the reply, the sheet shows the title with size and duration still
        // empty, hence "v.mp4  ".
        server.gate = new CountDownLatch(1); // the sheet opens before the server answers
        enter(R.id.download, video);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("v.mp4  ", sheetText(sheet));
        server.gate.countDown();
        // Once released, the 13 KB comes from the served bytes and 00:01 from the registered 1534
        // ms duration.
        assertEquals("v.mp4 13 KB 00:01", filled(sheet));
        assertTrue(device.mediaPlayersReleased());
        TextView size = sheet.findViewById(R.id.size); // readable: dark behind its white text
        // Readability is checked as a luminance gap of more than 0.5 between the text color and
        // the background color.
        assertTrue(Color.luminance(size.getCurrentTextColor()) - Color.luminance(((ColorDrawable) size.getBackground()).getColor()) > 0.5);
        sheet.findViewById(R.id.downloadBtn).performClick();
        String dir = "file:///storage/emulated/0/VidJetPlayer/VidJetDownloads/";
        assertEquals(dir + "v.mp4", lastDownload());
        assertTrue(new File("/storage/emulated/0/VidJetPlayer/VidJetDownloads").isDirectory());
        sheet.findViewById(R.id.playBtn).performClick();
        assertEquals(video, shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        // An 8-byte non-video body shows as "8 B"; its duration stays blank because no metadata is
        // registered for that URL.
        server.serve("/x.mp4", "no video");
        enter(R.id.download, server.base + "/x.mp4");
        assertEquals("x.mp4 8 B ", filled(ShadowDialog.getLatestDialog()));

        // The server speaks only HTTPS, so this http page URL succeeds only if it is fetched over
        // https. The download is then named from the page title plus ".mp4".
        enter(R.id.download, server.base.replace("https:", "http:") + "/p");
        sheet = ShadowDialog.getLatestDialog();
        assertEquals("Holiday 13 KB 00:01", sheetText(sheet));
        sheet.findViewById(R.id.downloadBtn).performClick();
        assertEquals(dir + "Holiday.mp4", lastDownload());

        // A 404 for the checked URL ends in the "URL checking failed." dialog.
        enter(R.id.download, server.base + "/gone");
        assertEquals("URL checking failed.", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
    }

    @Test
    public void playActivityPlaysHandedOverStream() {
        enter(R.id.stream, video);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("v.mp4", text(play, R.id.titleText));
        assertEquals("00:01", text(play, R.id.songTime));
        SeekBar bar = play.findViewById(R.id.mediacontroller_progress);
        // The seek bar's maximum is the duration in ms. After 1 s of looper time, playback should
        // be running and at least 500 ms in.
        assertEquals(1534, bar.getMax());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1534, play.exoPlayer.getDuration());
        assertTrue(play.exoPlayer.getPlayWhenReady() && bar.getProgress() >= 500);
    }

    @Test
    public void extractorReadsOgVideoFromHttpUpgradedPage() {
        UrlInfo info = (UrlInfo) extract(server.base.replace("https:", "http:") + "/p");
        // The title comes from the page; the size and the 1534 ms duration come from the video it
        // points to.
        assertEquals(video + " Holiday 13 KB 1534", info.getUrl() + " " + info.getFilename() + " " + info.getSize() + " " + info.getDuration());
        info = (UrlInfo) extract(server.base + "/q");
        // The &amp; is decoded in the URL. With no title on the page, the file name falls back to
        // a 13-digit number.
        assertEquals(video + "?a=1&b=2", info.getUrl());
        assertTrue(info.getFilename().matches("\\d{13}"));
    }

    @Test
    public void extractorFailsWithoutOgVideo() {
        assertEquals("error", extract(server.base + "/n"));
        assertEquals("error", extract(server.base + "/gone")); // reported once
    }

    private void enter(int menuId, String url) {
        shadowOf(main).clickMenuItem(menuId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The completion callback stores the UrlInfo, and each failure appends its text. Two failures
     * would therefore read "error error", which is how "reported once" is checked. The result is
     * read after idling the looper.
     */
    private Object extract(String url) {
        Object[] got = {null};
        new UrlExtractor() {
            protected void onExtractionComplete(UrlInfo info) {
                got[0] = info;
            }

            protected void onExtractionFail(String error) {
                got[0] = got[0] == null ? error : got[0] + " " + error;
            }
        }.Extractor(RuntimeEnvironment.getApplication(), url);
        idle();
        return got[0];
    }

    /**
     * The destination URI of the most recent DownloadManager request.
     */
    private String lastDownload() {
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getDestination().toString();
    }

    /**
     * Polls for up to 10 s of wall time, sleeping 20 ms and idling between checks, until the size
     * field is filled; on timeout it still returns the current text.
     */
    private static String filled(Dialog sheet) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; text(sheet, R.id.size).isEmpty() && System.currentTimeMillis() < end; idle()) {
            Thread.sleep(20);
        }
        return sheetText(sheet);
    }

    private static String sheetText(Dialog sheet) {
        return text(sheet, R.id.title) + " " + text(sheet, R.id.size) + " " + text(sheet, R.id.songDuration);
    }

    /**
     * Finds the view in either a dialog or an activity, so the same helper reads sheets, alert
     * titles and PlayActivity.
     */
    private static String text(Object window, int id) {
        TextView v = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((Activity) window).findViewById(id);
        return v.getText().toString();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
