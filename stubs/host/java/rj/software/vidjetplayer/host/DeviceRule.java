// Stand-in for the phone under Robolectric: a JUnit rule giving each test the device storage at
// /storage/emulated/0 (a real folder, filled from stubs/host/media and emptied after), the MediaStore
// (MediaStoreProvider), media decoding (FileMediaInfo) and the storage permissions.
package rj.software.vidjetplayer.host;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Use as {@code @Rule public DeviceRule device = new DeviceRule();} in a Robolectric test. Before
 * the test: /storage/emulated/0 holds the sample videos (made real on this machine), is the
 * external storage, mounted; the "media" provider lists its videos; every MediaPlayer reads its
 * source; READ/WRITE_EXTERNAL_STORAGE are granted (denied with {@link #withoutPermissions()}).
 * After the test, whatever appeared under /storage/emulated/0 is removed, and the folders it made.
 */
public final class DeviceRule implements TestRule {

    /** The path the app names for the device storage. */
    public static final String STORAGE = "/storage/emulated/0";
    /** The sample videos, laid out as on the storage; relative to the project's base directory. */
    public static final String MEDIA = "stubs/host/media";

    /** Lock and record of what a run put on the storage (survives reboots, unlike /tmp). */
    private static final String RECORD = "/var/tmp/vidjetplayer-device.lock";

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final boolean granted;
    private MediaStoreProvider mediaStore;
    private FileMediaInfo decoder;

    /** A device whose user has already allowed the storage permissions. */
    public DeviceRule() {
        this(true);
    }

    private DeviceRule(boolean granted) {
        this.granted = granted;
    }

    /** A device on which the storage permissions are not (yet) granted. */
    public static DeviceRule withoutPermissions() {
        return new DeviceRule(false);
    }

    /** The storage root, /storage/emulated/0. */
    public File storage() {
        return new File(STORAGE);
    }

    /** Rescans the storage as the phone's media scanner would: new videos get rows, gone ones lose them. */
    public void scanMedia() {
        mediaStore.scan();
    }

    /** Whether every cursor that the media store has handed out was closed, as a phone expects. */
    public boolean mediaCursorsClosed() {
        return mediaStore.cursorsClosed();
    }

    /** Whether every MediaPlayer made so far was released, as a phone's few decoders need. */
    public boolean mediaPlayersReleased() {
        return decoder.allReleased();
    }

    /**
     * Answers the activity's last requestPermissions as the user would in the system dialog:
     * ALLOW grants the requested permissions, DENY refuses them; then the activity gets
     * onRequestPermissionsResult with the request's code.
     */
    public void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("the activity requested no permission");
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // /storage is one real folder per machine: test JVMs running at once take turns, and
                // the lock file keeps the record of what to remove, for the next run if this one dies.
                try (FileChannel record = FileChannel.open(Paths.get(RECORD), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                     FileLock ignored = record.lock()) {
                    undo(record); // left by a run that did not finish
                    Path root = Paths.get(STORAGE);
                    List<Path> madeFolders = new ArrayList<>();
                    for (Path p = root; p != null && !Files.exists(p); p = p.getParent()) madeFolders.add(p);
                    Set<Path> before = madeFolders.isEmpty() ? list(root) : new HashSet<>();
                    StringBuilder text = new StringBuilder();
                    for (Path p : madeFolders) text.append("made ").append(p).append('\n');
                    for (Path p : before) text.append("kept ").append(p).append('\n');
                    record.write(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8)), 0);
                    record.force(false);
                    try {
                        setUp(root);
                        base.evaluate();
                    } finally {
                        undo(record);
                    }
                }
            }
        };
    }

    /** Removes what is under the storage and not kept in the record, then the folders it made. */
    private static void undo(FileChannel record) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate((int) record.size());
        record.read(bytes, 0);
        if (bytes.position() == 0) return;
        List<Path> madeFolders = new ArrayList<>();
        Set<Path> before = new HashSet<>();
        for (String line : new String(bytes.array(), 0, bytes.position(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("made ")) madeFolders.add(Paths.get(line.substring(5)));
            if (line.startsWith("kept ")) before.add(Paths.get(line.substring(5)));
        }
        cleanUp(Paths.get(STORAGE), before, madeFolders);
        record.truncate(0);
        record.force(false);
    }

    private void setUp(Path root) throws IOException {
        Path media = Paths.get(System.getProperty("user.dir"), MEDIA);
        if (!Files.isDirectory(media)) throw new IOException("no sample videos at " + media + " (run from the project's base directory)");
        Files.createDirectories(root);
        try (Stream<Path> files = Files.walk(media)) {
            for (Path from : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path to = root.resolve(media.relativize(from).toString());
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ShadowEnvironment.setStorageDirectory(root.getParent().getParent());
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        decoder = FileMediaInfo.install();
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        }
    }

    /** Removes what is under the root and was not there before, then the folders this rule made. */
    private static void cleanUp(Path root, Set<Path> before, List<Path> madeFolders) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> all = Files.walk(root)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    if (!p.equals(root) && !before.contains(p)) Files.deleteIfExists(p);
                }
            }
        }
        for (Path folder : madeFolders) {
            try {
                Files.deleteIfExists(folder);
            } catch (DirectoryNotEmptyException e) {
                return; // something else lives there too
            }
        }
    }

    private static Set<Path> list(Path root) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            return all.collect(Collectors.toCollection(HashSet::new));
        }
    }
}
