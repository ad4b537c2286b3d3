// Stand-in for the phone's MediaStore: a ContentProvider under the "media" authority with one row
// per video file under the device storage (hidden folders left out): _id, _data, title, duration
// (read from the file), _size. Deleting a row deletes its file; updating _data moves the row.
package rj.software.vidjetplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** MediaStore's video table (content://media/external/video/media[/ID]) over the storage's files. */
public final class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {
        MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "m4v", "3gp", "3g2", "mov", "mkv", "webm", "avi");

    private final List<Object[]> rows = new ArrayList<>(); // in COLUMNS order, by _id
    private long nextId = 1;
    private final List<Cursor> handedOut = new ArrayList<>();

    @Override
    public boolean onCreate() {
        scan();
        return true;
    }

    /** Adds a row for each video file on the storage not yet listed, drops rows whose file is gone. */
    public synchronized void scan() {
        rows.removeIf(row -> !new File((String) row[1]).isFile());
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) {
                scan(file);
            } else if (VIDEO_TYPES.contains(extension(file)) && find(file.getPath()) == null) {
                rows.add(describe(nextId++, file));
            }
        }
    }

    private static Object[] describe(long id, File file) {
        String name = file.getName();
        Integer duration = null; // as on a phone, a file it cannot parse has no duration
        try (InputStream in = new FileInputStream(file)) {
            duration = Mp4Header.read(new BufferedInputStream(in)).durationMs;
        } catch (IOException ignored) {
        }
        return new Object[] {id, file.getPath(), name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, duration, file.length()};
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the real MediaStore, which sorts rows by any given order, this stub throws on a
        // non-null sortOrder and returns rows in _id order.
        if (sortOrder != null) throw new UnsupportedOperationException("sort order not supported by the stand-in: " + sortOrder);
        String[] columns = projection == null ? COLUMNS : projection;
        int[] index = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            index[i] = Arrays.asList(COLUMNS).indexOf(columns[i]);
            if (index[i] < 0) throw new IllegalArgumentException("Invalid column " + columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : select(uri, selection, selectionArgs)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row[index[i]];
            cursor.addRow(values);
        }
        handedOut.add(cursor);
        return cursor;
    }

    synchronized boolean cursorsClosed() {
        return handedOut.stream().allMatch(Cursor::isClosed);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Object[]> gone = select(uri, selection, selectionArgs);
        for (Object[] row : gone) {
            new File((String) row[1]).delete();
            rows.remove(row);
        }
        if (!gone.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return gone.size();
    }

    /** Only _data can be changed: the row then describes the (already renamed) file at its new path. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real MediaStore lets callers update other columns too; this stub accepts only a lone
        // _data value and throws on anything else.
        if (values.size() != 1 || !values.containsKey(MediaStore.Video.Media.DATA)) {
            throw new UnsupportedOperationException("the stand-in only updates _data: " + values);
        }
        List<Object[]> moved = select(uri, selection, selectionArgs);
        for (Object[] row : moved) {
            rows.set(rows.indexOf(row), describe((Long) row[0], new File(values.getAsString(MediaStore.Video.Media.DATA))));
        }
        if (!moved.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return moved.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the real MediaStore, this stub cannot insert a row; it throws, and rows come only
        // from scanning the storage.
        throw new UnsupportedOperationException("the stand-in lists what is on the storage; see DeviceRule.scanMedia()");
    }

    @Override
    public String getType(Uri uri) {
        return isVideo(uri) ? (id(uri) < 0 ? "vnd.android.cursor.dir/video" : "vnd.android.cursor.item/video") : null;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> found = id(uri) < 0 ? new ArrayList<>() : select(uri, null, null);
        if (found.isEmpty()) throw new FileNotFoundException("No entry for " + uri);
        return ParcelFileDescriptor.open(new File((String) found.get(0)[1]), ParcelFileDescriptor.parseMode(mode));
    }

    /** Rows of a video URI (one row for .../media/ID) that match the selection: none or "_data=?". */
    private List<Object[]> select(Uri uri, String selection, String[] args) {
        List<Object[]> found = new ArrayList<>();
        // Only the video table is served: on any other URI, such as images or audio, this stub
        // matches no rows instead of querying that table.
        if (!isVideo(uri)) return found;
        String path = null;
        if (selection != null) {
            // The real provider accepts any SQL selection; this stub throws unless the selection
            // is exactly _data=? with one argument.
            if (!selection.replace(" ", "").equals(MediaStore.Video.Media.DATA + "=?") || args == null || args.length != 1) {
                throw new UnsupportedOperationException("the stand-in only selects by _data=?: " + selection);
            }
            path = args[0];
        }
        for (Object[] row : rows) {
            if ((id(uri) < 0 || row[0].equals(id(uri))) && (path == null || path.equals(row[1]))) found.add(row);
        }
        return found;
    }

    private Object[] find(String path) {
        for (Object[] row : rows) {
            if (row[1].equals(path)) return row;
        }
        return null;
    }

    /** content://media/<volume>/video/media[/ID] */
    private static boolean isVideo(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() >= 3 && s.size() <= 4 && s.get(1).equals("video") && s.get(2).equals("media");
    }

    private static long id(Uri uri) {
        return uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : -1;
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }
}
