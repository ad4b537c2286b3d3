/*
 * Collects video entries into a list the caller passes in, either from the MediaStore or from a
 * fixed status folder, and orders them by name, size or length. It also formats durations and byte
 * counts for display. Both MediaStore loaders fill the list and then call sort, which rebuilds the
 * list in place from a sorted copy of one key and drops repeated paths. getStatusList appends
 * entries without sorting. Every loader is void, so callers read the same ArrayList they passed
 * in.
 */
package rj.software.vidjetplayer;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;

class Helper {

    /**
     * Turns milliseconds into "mm:ss", or "hh:mm:ss" once the time reaches an hour. Hours do not
     * wrap. Example: 3725000 ms is 3725 s, giving hour 1, minute 2, second 5 and "01:02:05"; 65000
     * ms gives "01:05".
     */
    String stringForTime(long time) {
        long minute, hour, second;
        StringBuilder mFormatBuilder;
        mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter();
        // Integer division drops the leftover milliseconds, so 59999 ms shows as "00:59".
        second = (time / 1000) % 60;
        minute = ((time / 1000) / 60) % 60;
        hour = (time / 1000) / 3600;
        mFormatBuilder.setLength(0);
        if (hour > 0) {
            return mFormatter.format("%02d:%02d:%02d", hour, minute, second).toString();
        } else {
            return mFormatter.format("%02d:%02d", minute, second).toString();
        }

    }

    /**
     * Picks a unit by range, with each upper bound inclusive, and divides using integer division,
     * so the value is truncated. 1024 stays "1024 B", 1536 becomes "1 KB", exactly 1048576 prints
     * "1024 KB", and 5242880 prints "5 MB".
     */
    String setFileSize(long size) {
        String fileSize;

        if (size >= 0 && size <= 1024) {
            fileSize = size + " B";
        } else if (size > 1024 && size <= 1048576) {
            size = size / 1024;
            fileSize = size + " KB";
        } else if (size > 1048576 && size <= 1073741824) {
            size = size / 1024 / 1024;
            fileSize = size + " MB";
        } else {
            // Values above 1073741824 land here and keep only whole gigabytes; for example
            // 3221225472 gives "3 GB".
            size = size / 1024 / 1024 / 1024;
            fileSize = size + " GB";
        }

        return fileSize;
    }

    /**
     * Rebuilds folderList in place according to sortCode: 0 is name ascending, 3 name descending,
     * 1 size ascending, 4 size descending, 2 length ascending and 5 length descending. Any other
     * code leaves the list untouched. Each branch sorts just the keys, then walks them and appends
     * every original entry whose key equals the current key, so the work grows with the square of
     * the list size.
     */
    void sort(int sortCode, ArrayList<ListInfo> folderList) {
        // Actual list
        ArrayList<ListInfo> tempList = new ArrayList<>(folderList);

        // Sorted list by Name
        ArrayList<String> listName = new ArrayList<>();

        // Sorted list by Size
        ArrayList<Long> listSize = new ArrayList<>();

        // Every handled branch clears folderList and refills it from tempList, which is why the
        // copy is made before the switch.
        switch (sortCode) {
            case 0:
                folderList.clear();

                // Add sorted name list
                for (int i = 0; i < tempList.size(); i++) {
                    // Entries whose path is "ad" contribute no key, so they come back only if
                    // another entry shares their key.
                    if (! tempList.get(i).path.equals("ad")) {
                        listName.add(tempList.get(i).name);
                    }
                }
                // Names are ordered ignoring case but matched below with case-sensitive equals, so
                // "Clip" and "clip" sit next to each other yet each matches only itself.
                listName.sort(String::compareToIgnoreCase);

                // Add the videos in sorted order
                for (int i = 0; i < listName.size(); i++) {
                    // Keys can repeat. Two entries named "a" give the key list [a, a], and each
                    // pass appends both entries, so four are added before removeDups keeps one per
                    // path.
                    for (int j = 0; j < tempList.size(); j++) {
                        if (listName.get(i).equals(tempList.get(j).name)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                // This pass is needed because every repeated key appends all entries holding it
                // again.
                removeDups(folderList);
                break;
            case 3:
                folderList.clear();

                // Add sorted name list
                for (int i = 0; i < tempList.size(); i++) {
                    if (! tempList.get(i).path.equals("ad")) {
                        listName.add(tempList.get(i).name);
                    }
                }
                listName.sort(String::compareToIgnoreCase);
                // Reversing the ascending case-insensitive order gives Z to A.
                Collections.reverse(listName);

                // Add the videos in sorted order
                for (int i = 0; i < listName.size(); i++) {
                    for (int j = 0; j < tempList.size(); j++) {
                        if (listName.get(i).equals(tempList.get(j).name)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                removeDups(folderList);
                break;
            case 1:
                folderList.clear();

                // Add sorted size list
                for (int i = 0; i < tempList.size(); i++) {
                    if (! tempList.get(i).path.equals("ad")) {
                        listSize.add(tempList.get(i).size);
                    }
                }
                // Sizes sort numerically. The equals below boxes each entry's long size, so the
                // comparison is by value rather than by identity.
                Collections.sort(listSize);

                // Add the videos in sorted order
                for (int i = 0; i < listSize.size(); i++) {
                    for (int j = 0; j < tempList.size(); j++) {
                        // Example: sizes [100, 100, 300] give keys 100, 100, 300. Both size-100
                        // entries are appended twice, and the pass below then leaves one copy of
                        // each path.
                        if (listSize.get(i).equals(tempList.get(j).size)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                // Remove duplicates
                for (int i = 0; i < folderList.size(); i++) {
                    for (int j = 0; j < folderList.size(); j++) {
                        if (i != j) {
                            if (folderList.get(i).path.equals(folderList.get(j).path)) {
                                folderList.remove(j--);
                            }
                        }
                    }
                }
                break;

            case 4:
                folderList.clear();

                // Add sorted size list
                for (int i = 0; i < tempList.size(); i++) {
                    if (! tempList.get(i).path.equals("ad")) {
                        listSize.add(tempList.get(i).size);
                    }
                }
                Collections.sort(listSize);
                // Reversing the ascending sizes puts the largest first.
                Collections.reverse(listSize);

                // Add the videos in sorted order
                for (int i = 0; i < listSize.size(); i++) {
                    for (int j = 0; j < tempList.size(); j++) {
                        if (listSize.get(i).equals(tempList.get(j).size)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                // Remove duplicates
                for (int i = 0; i < folderList.size(); i++) {
                    for (int j = 0; j < folderList.size(); j++) {
                        if (i != j) {
                            if (folderList.get(i).path.equals(folderList.get(j).path)) {
                                folderList.remove(j--);
                            }
                        }
                    }
                }
                break;

            case 2:
                folderList.clear();

                // Add sorted length list
                ArrayList<Integer> listLength = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    if (! tempList.get(i).path.equals("ad")) {
                        listLength.add(tempList.get(i).length);
                    }
                }
                Collections.sort(listLength);

                // Add the videos in sorted order
                for (int i = 0; i < listLength.size(); i++) {
                    for (int j = 0; j < tempList.size(); j++) {
                        if (listLength.get(i).equals(tempList.get(j).length)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                // Remove duplicates
                for (int i = 0; i < folderList.size(); i++) {
                    for (int j = 0; j < folderList.size(); j++) {
                        if (i != j) {
                            if (folderList.get(i).path.equals(folderList.get(j).path)) {
                                folderList.remove(j--);
                            }
                        }
                    }
                }
                break;

            case 5:
                folderList.clear();

                // Add sorted length list
                ArrayList<Integer> listLength1 = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    if (! tempList.get(i).path.equals("ad")) {
                        listLength1.add(tempList.get(i).length);
                    }
                }
                Collections.sort(listLength1);
                // Reversing the ascending lengths puts the longest first.
                Collections.reverse(listLength1);

                // Add the videos in sorted order
                for (int i = 0; i < listLength1.size(); i++) {
                    for (int j = 0; j < tempList.size(); j++) {
                        if (listLength1.get(i).equals(tempList.get(j).length)) {
                            folderList.add(tempList.get(j));
                        }
                    }
                }

                // Remove duplicates
                for (int i = 0; i < folderList.size(); i++) {
                    for (int j = 0; j < folderList.size(); j++) {
                        if (i != j) {
                            if (folderList.get(i).path.equals(folderList.get(j).path)) {
                                folderList.remove(j--);
                            }
                        }
                    }
                }
                break;
        }
    }

    // Fills 'folderList' with the MediaStore videos that lie directly in the given folder, then sorts it
    void setVideosListWithPath(Context ctx, String path, int sortCode, ArrayList<ListInfo> folderList) {
        // The columns are read by array index: 0 is the path, 1 the title, 2 the duration and 3
        // the size.
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = ctx.getContentResolver().query(videoUri, columns, null, null, null);

        // An empty or failed query leaves folderList as it was, and sort is skipped.
        if (cursor != null && cursor.moveToFirst()){
            do {
                String mPath = cursor.getString(cursor.getColumnIndex(columns[0]));
                String mName = cursor.getString(cursor.getColumnIndex(columns[1]));
                int mDuration = cursor.getInt(cursor.getColumnIndex(columns[2]));
                long mSize = cursor.getLong(cursor.getColumnIndex(columns[3]));

                // The folder is listed again for every row. A row is kept only when its stored
                // path equals a listed file's full path string, so videos in subfolders never
                // match.
                File f = new File(path);
                File[] listFile = f.listFiles();
                // listFiles gives null when path is not a readable directory; then no row is
                // added.
                if (listFile != null) {
                    for (File file : listFile) {
                        if (file.toString().equals(mPath)) {
                            // The entry's name is the MediaStore title, not the file name.
                            folderList.add(new ListInfo(mPath, mName, mDuration, mSize));
                        }
                    }
                }
            }while (cursor.moveToNext());
            sort(sortCode, folderList);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Fills 'folderList' with all videos known to the MediaStore, then sorts it
    void setVideosList(Context ctx, int sortCode, ArrayList<ListInfo> folderList) {
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = ctx.getContentResolver().query(videoUri, columns, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex(columns[0]));
                String name = cursor.getString(cursor.getColumnIndex(columns[1]));
                int duration = cursor.getInt(cursor.getColumnIndex(columns[2]));
                long size = cursor.getLong(cursor.getColumnIndex(columns[3]));

                folderList.add(new ListInfo(path, name, duration, size));
            }while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Unlike the folder variant, sort runs even when the query returned nothing. With an empty
        // list each branch clears it, and it stays empty.
        sort(sortCode, folderList);
    }

    // Fills 'folderList' with the .mp4 status files
    void getStatusList(Context ctx, ArrayList<ListInfo> folderList) {
        // This is a fixed folder. If it is missing, listFiles returns null and the list is left
        // unchanged.
        String str = "/storage/emulated/0/Whatsapp/Media/.Statuses";

        File f = new File(str);
        File[] listFile = f.listFiles();
        MediaPlayer mPlayer;
        if (listFile != null) {
            for (File file : listFile) {
                // Hidden files (names starting with a dot) are left out.
                if (! file.getName().startsWith(".")) {
                    // The extension test is case-sensitive, so files ending in ".MP4" are skipped.
                    if (file.getName().endsWith(".mp4")) {
                        String path = file.toString();
                        // Here the name is the file name with its extension, not a MediaStore
                        // title.
                        String name = file.getName();
                        // create gives null for a file it cannot play; its length is then 0.
                        mPlayer = MediaPlayer.create(ctx, Uri.fromFile(file));
                        int length = 0;
                        if (mPlayer != null) {
                            length = mPlayer.getDuration();
                            // Each player is released right after its duration is read, so at most
                            // one is open at a time.
                            mPlayer.release();
                        }
                        long sizeInBytes = file.length();
                        // Entries are appended in directory-listing order and not sorted here.
                        folderList.add(new ListInfo(path, name, length, sizeInBytes));
                    }
                }
            }
        }
    }

    /**
     * Keeps the first entry for each path. After a removal j steps back, so the element that
     * shifts into index j is checked too.
     */
    private void removeDups(ArrayList<ListInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                if (i != j) {
                    if (list.get(i).path.equals(list.get(j).path)) {
                        list.remove(j--);
                    }
                }
            }
        }
    }
}
