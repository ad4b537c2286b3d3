// Stand-in for the phone's media decoder: a ShadowMediaPlayer media-info provider that opens each
// player's source (a path, a file: or content: Uri, an http(s) URL) and reads its duration and video
// size from the file itself (Mp4Header); a source it cannot read fails with an IOException.
package rj.software.vidjetplayer.host;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells each ShadowMediaPlayer what its source holds, by reading the source. */
public final class FileMediaInfo implements ShadowMediaPlayer.MediaInfoProvider {

    /**
     * Every player made in the test: the idle ones are given a video size (ShadowMediaPlayer has
     * no setter for it), and the list tells whether each was released.
     */
    private final List<ShadowMediaPlayer> made = new CopyOnWriteArrayList<>();

    private FileMediaInfo() {
    }

    /** Installs the provider for the current test (ShadowMediaPlayer's reset removes it after). */
    static FileMediaInfo install() {
        FileMediaInfo provider = new FileMediaInfo();
        ShadowMediaPlayer.setMediaInfoProvider(provider);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> provider.made.add(shadow));
        return provider;
    }

    boolean allReleased() {
        return made.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END);
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        Mp4Header header;
        InputStream in = null;
        try {
            in = open(source);
            header = Mp4Header.read(new BufferedInputStream(in));
        } catch (IOException | RuntimeException e) {
            // As a phone's setDataSource/prepare does; MediaPlayer.create then returns null.
            throw FileMediaInfo.<RuntimeException>sneaky(new IOException("Cannot play " + source + ": " + e.getMessage(), e));
        } finally {
            close(in);
        }
        // The player being given this source is one still idle; any other idle one gets its own
        // size when its source comes.
        for (ShadowMediaPlayer player : made) {
            if (player.getState() != ShadowMediaPlayer.State.IDLE) continue;
            ReflectionHelpers.setField(player, "videoWidth", header.width);
            ReflectionHelpers.setField(player, "videoHeight", header.height);
        }
        return new ShadowMediaPlayer.MediaInfo(header.durationMs, 0);
    }

    /** Opens a player's source as the phone would: a path, file:, content: or http(s):. */
    static InputStream open(String source) throws IOException {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        switch (scheme) {
            case "":
                return new FileInputStream(source);
            case "file":
                return new FileInputStream(uri.getPath());
            case "content":
                InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
                if (in == null) throw new FileNotFoundException(source);
                return in;
            case "http":
            case "https":
                URLConnection connection = new URL(source).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                return connection.getInputStream();
            default:
                throw new FileNotFoundException("No content provider: " + source);
        }
    }

    /** Closing a content: stream's descriptor fails on Java 17 unless java.io is opened to Robolectric. */
    private static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
