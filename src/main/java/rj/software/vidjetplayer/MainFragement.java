/*
 * Shows the device's videos in a RecyclerView in two modes: a folder list built from MediaStore
 * rows (isFile true, backed by list) and the videos of one chosen folder (isFile false, backed by
 * videoList). Tapping a folder switches the mode and rebuilds the adapter, and Back or the Up
 * button returns to folders. setAdInList adds one native-ad marker entry (path "ad") to either
 * list. MyAdapter renders that marker with its own view type, and the grid span lookup stretches
 * it across a full row. A long press starts one shared ActionMode whose callback reads the
 * isSelected flags of whichever list is current, for delete, share and select-all. The options
 * menu adds search over all videos through SearchAdapter, sorting, a grid/list toggle, refresh,
 * network streaming and URL downloads.
 */
package rj.software.vidjetplayer;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Back handling runs through onBackPressed from OnBackPressed in three stages: close the search
 * overlay, then leave a folder for the folder list, and only at the folder list finish the task.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "BusyWait", "ObjectEqualsNull"})
public class MainFragement extends Fragment implements OnBackPressed {
    // Replaced by every setAdapter call, so handlers always notify whichever adapter is attached
    // at that moment; it holds a reference to list or videoList, not a copy.
    MyAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    // path is the parent folder of the launching intent's video, used when the fragment opens
    // straight into folder mode; currentPath is set when a folder is tapped and is reread by
    // refresh, rename and Back.
    String path = "", currentPath = "";
    // Index into the six sort choices of showSortingDialog (0 to 5), persisted under "sort" in sp
    // and passed to every Helper list load.
    int sortingId;
    private RecyclerView recyclerView, searchRecyclerView;
    private SharedPreferences sp, settingsPrefs;
    // isGridView is persisted under "isGrid"; the two show flags are reread from the default
    // preferences in onStart and only affect folder rows.
    private boolean isGridView = false, isShowSize, isShowLength;
    // True while the folder list is shown, false inside a folder; MyAdapter reads it when creating
    // and binding holders, so it must change together with an adapter rebuild.
    boolean isFile = true;
    // isSelected is true while the selection ActionMode is open, and row taps then toggle
    // selection instead of opening; isFromSearch is true while the search overlay is visible.
    private boolean isPortrait = true, isSelected = false, isFromSearch = false;
    private View mainView;
    private ActionBar actionBar;
    private InputMethodManager imm;
    // list holds folder entries; sl is a scratch list refilled and cleared by getList and by
    // folder-row binding; filterList holds every video for search and filteredList the current
    // matches shown by SearchAdapter.
    private final ArrayList<ListInfo> list = new ArrayList<>(), sl = new ArrayList<>(),
            filterList = new ArrayList<>(), filteredList = new ArrayList<>();
    // Videos of the open folder (currentPath) plus one ad marker; in init it is also borrowed to
    // collect all video paths before being cleared.
    final ArrayList<ListInfo> videoList = new ArrayList<>();
    // Latest snapshot of lwtDatabase.showList(), reloaded on every video-row bind and by
    // showInfoDialog; rename and "Remove watched duration" read whichever snapshot was taken last.
    private ArrayList<ListInfo> dbList = new ArrayList<>();
    private Menu menu;
    // Entries picked for the delete confirmation or for sharing; the delete action and
    // shareVideos clear it first, then add the selected entries of the current list.
    private final ArrayList<ListInfo> checkList = new ArrayList<>();
    private ActionMode.Callback callback;
    private SearchAdapter searchAdapter;
    private InterstitialAd interstitialAd;

    public MainFragement() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragement_main, container, false);
        recyclerView = mainView.findViewById(R.id.recyclerView);
        searchRecyclerView = mainView.findViewById(R.id.searchRecyclerView);
        // The search results list is always linear, unlike the main list which switches between
        // grid and linear in setAdapter.
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        searchAdapter = new SearchAdapter();
        searchRecyclerView.setAdapter(searchAdapter);
        refreshLayout = mainView.findViewById(R.id.refresh);
        // The host must be MainActivity: the cast throws otherwise, and the click handlers later
        // call its setActionBarTitle.
        actionBar = ((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
        imm = (InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
        // The "currentDur" preferences hold this fragment's state: "sort", "isGrid", "load" and
        // the last typed "url".
        sp = getContext().getSharedPreferences("currentDur", Context.MODE_PRIVATE);
        settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sortingId = sp.getInt("sort", 0);
        isGridView = sp.getBoolean("isGrid", false);
        // When launched with a "vPath" extra the fragment can open directly inside that video's
        // folder; getParent turns "/a/b/clip.mp4" into "/a/b".
        path = getActivity().getIntent().getStringExtra("vPath");
        if (path != null) {
            File f = new File(path);
            path = f.getParent();
        }
        // Defaults to the folder list unless the launching intent passes isFile false.
        isFile = getActivity().getIntent().getBooleanExtra("isFile", true);
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        // "load" is reset to false each time the view is created.
        sp.edit().putBoolean("load", false).apply();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // init runs last because setViewWithOrientation reads isFile, isGridView and path, which
        // are all set above.
        init();
        return mainView;
    }

    // Builds the adapter first and fills its lists afterwards; this works because setAdapter hands
    // the adapter the list field itself, so items added later appear after a notify.
    private void init() {
        setViewWithOrientation();
        MobileAds.initialize(getContext());
        // All videos are loaded here only to collect their paths for the NewDatabase cleanup
        // below; videoList is cleared again right after.
        new Helper().setVideosList(Objects.requireNonNull(getContext()), 0, videoList);
        ArrayList<String> newList = new NewDatabase(getContext()).showNewList();
        ArrayList<String> paths = new ArrayList<>();
        // Paths are gathered only when NewDatabase holds entries; when it is empty the cleanup
        // loop below has nothing to check.
        if (newList.size() > 0) {
            for (int i = 0; i < videoList.size(); i++) {
                paths.add(videoList.get(i).path);
            }
        }
        // Drops NewDatabase records whose path no longer matches any video; for example a stored
        // "/v/old.mp4" that MediaStore no longer lists is deleted.
        for (int i = 0; i < newList.size(); i++) {
            if (!paths.contains(newList.get(i)))
                new NewDatabase(getContext()).deleteRecord(newList.get(i));
        }
        // videoList is emptied so that in folder mode it holds only the opened folder's videos.
        videoList.clear();
        newList.clear();
        list.clear();
        getList();
        // filterList is preloaded with every video here, and the search menu item reloads it with
        // sort 0 each time search opens.
        new Helper().setVideosList(getContext(), sortingId, filterList);
        if (isFile)
            Objects.requireNonNull(actionBar).setTitle("Media Folders");
        else {
            // Folder mode at launch: the title is the folder name, its videos are loaded with the
            // saved sort, and an ad marker is inserted; refresh, rename and Back reread currentPath.
            currentPath = path;
            Objects.requireNonNull(actionBar).setTitle(new File(path).getName());
            new Helper().setVideosListWithPath(getContext(), path, sortingId, videoList);
            setAdInList(videoList);
        }
        // One callback serves both folder and video long presses; each branch picks list or
        // videoList from isFile.
        callback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_action, menu);
                // The handler re-posts itself every 100 ms to recount the selection, so the title
                // tracks taps; for example three selected rows show "3 selected".
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int selectCount = 0;
                        if (isFile) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).isSelected) {
                                    selectCount++;
                                }
                            }
                            mode.setTitle(selectCount + " selected");
                        } else {
                            for (int i = 0; i < videoList.size(); i++) {
                                if (videoList.get(i).isSelected) {
                                    selectCount++;
                                }
                            }
                            mode.setTitle(selectCount + " selected");
                        }
                        // Deselecting the last row by tapping ends the action mode, which runs
                        // onDestroyActionMode below.
                        if (selectCount == 0) mode.finish();
                        // The recount stops once the mode has ended.
                        if (isSelected) handler.postDelayed(this, 100);
                    }
                }, 100);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu did not change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // The selected entries of the current list are copied into checkList so that
                    // the dialog text and the delete step use the same set.
                    case R.id.delete:
                        checkList.clear();
                        if (isFile) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).isSelected)
                                    checkList.add(list.get(i));
                            }
                        } else {
                            for (int i = 0; i < videoList.size(); i++) {
                                if (videoList.get(i).isSelected)
                                    checkList.add(videoList.get(i));
                            }
                        }
                        StringBuilder showString = new StringBuilder();

                        // p numbers only real entries and skips ad markers; a selection of [A, ad,
                        // B] gives "1. A" and "2. B".
                        int p = 1;
                        for (int i = 0; i < checkList.size(); i++) {
                            if (!checkList.get(i).path.equals("ad")) {
                                showString.append(p).append(". ").append(checkList.get(i).name).append("\n");
                                p++;
                            }
                        }
                        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                        deleteDialog.setTitle("Delete ?");
                        deleteDialog.setIcon(R.drawable.ic_delete_black_24dp);
                        deleteDialog.setMessage(showString.toString());
                        // In folder mode each checked folder is matched in list, every file in its
                        // directory has its MediaStore row removed by DATA path and is rescanned,
                        // and the folder entry is then removed from list.
                        deleteDialog.setPositiveButton("Delete", (dialogInterface, i) -> {
                            if (isFile) {
                                for (int j = 0; j < checkList.size(); j++) {
                                    for (int k = 0; k < list.size(); k++) {
                                        if (checkList.get(j).path.equals(list.get(k).path)) {
                                            // listFiles returns null for a missing or unreadable
                                            // directory, and requireNonNull turns that into a
                                            // NullPointerException.
                                            for (File f : Objects.requireNonNull(new File(list.get(k).path).listFiles())) {
                                                getContext().getContentResolver().delete(
                                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                        MediaStore.Video.Media.DATA + "=?", new String[]{f.toString()});
                                                MediaScannerConnection.scanFile(getContext(), new String[]{f.toString()}, null, null);
                                            }
                                            list.remove(list.get(k));
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // In video mode each checked video's MediaStore row is removed by
                                // its path, the file is rescanned, and the entry is dropped from
                                // videoList.
                                for (int j = 0; j < checkList.size(); j++) {
                                    for (int k = 0; k < videoList.size(); k++) {
                                        if (checkList.get(j).path.equals(videoList.get(k).path)) {
                                            File f = new File(videoList.get(k).path);
                                            getContext().getContentResolver().delete(
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Video.Media.DATA + "=?", new String[]{f.toString()});
                                            MediaScannerConnection.scanFile(getContext(), new String[]{f.toString()}, null, null);
                                            videoList.remove(videoList.get(k));
                                        }
                                    }
                                }
                                // The folder rows are rebuilt so their counts and sizes match.
                                list.clear();
                                getList();
                            }
                            adapter.notifyDataSetChanged();
                        });
                        // Cancel clears every selection flag of the current list and ends
                        // selection mode for taps.
                        deleteDialog.setNegativeButton("Cancel", (dialog, i) -> {
                            isSelected = false;
                            if (isFile) {
                                for (int j = 0; j < list.size(); j++) {
                                    if (list.get(j).isSelected) list.get(j).toggleChecked();
                                }
                            } else {
                                for (int j = 0; j < videoList.size(); j++) {
                                    if (videoList.get(j).isSelected) videoList.get(j).toggleChecked();
                                }
                            }
                            adapter.notifyDataSetChanged();
                        });
                        deleteDialog.show();
                        break;
                    case R.id.share:
                        // Shares the selected videos, or every video inside the selected folders;
                        // the action mode is then closed, which clears the selection.
                        if (isFile)
                            shareVideos(list);
                        else
                            shareVideos(videoList);
                        actionMode.finish();
                        break;
                    // Select-all skips ad markers, so the selected count and the delete list never
                    // contain one.
                    case R.id.select:
                        try {
                            if (isFile) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (!list.get(i).path.equals("ad")) {
                                        if (!list.get(i).isSelected) list.get(i).toggleChecked();
                                    }
                                }
                            } else {
                                for (int i = 0; i < videoList.size(); i++) {
                                    if (!videoList.get(i).path.equals("ad")) {
                                        if (!videoList.get(i).isSelected) videoList.get(i).toggleChecked();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                isSelected = false;
                if (isFile) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).isSelected) list.get(i).toggleChecked();
                    }
                } else {
                    for (int i = 0; i < videoList.size(); i++) {
                        if (videoList.get(i).isSelected) videoList.get(i).toggleChecked();
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
        // Context.getColor exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            refreshLayout.setColorSchemeColors(getContext().getColor(R.color.colorAccent));
        }
        // Clearing and notifying first empties the list on screen; the reload runs one second
        // later.
        refreshLayout.setOnRefreshListener(() -> {
            if (isFile) list.clear();
            else videoList.clear();

            adapter.notifyDataSetChanged();
            Timer timer = new Timer();
            // Timer tasks run on a background thread, so the reload and view updates are posted
            // back through runOnUiThread; requireNonNull throws if the fragment has been detached
            // by then.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                        if (isFile) getList();
                        else {
                            // The folder refresh reloads currentPath, re-sorts with sortingId and
                            // reinserts the ad marker.
                            new Helper().setVideosListWithPath(Objects.requireNonNull(getContext()), currentPath, sortingId, videoList);
                            setAdInList(videoList);
                        }
                        refreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    });
                }
            }, 1000);
        });
    }

    // Installs a fresh adapter for the given list; spanCount is the number of grid columns, and
    // the linear branch ignores it.
    private void setAdapter(int spanCount, ArrayList<ListInfo> list, boolean isGrid) {
        if (isGrid) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount);
            recyclerView.setLayoutManager(gridLayoutManager);
            // Ad markers span every column so the ad fills a whole row; the returned spans
            // (folders 3 or 6, videos 2 or 3) must match the column counts passed by
            // setViewWithOrientation, onConfigurationChanged and the click handlers.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    if (list.get(i).path.equals("ad")) {
                        if (isFile) {
                            if (isPortrait)
                                return 3;
                            else
                                return 6;
                        } else {
                            if (isPortrait)
                                return 2;
                            else
                                return 3;
                        }
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        // The adapter keeps this exact list object, so later changes to list or videoList show up
        // after a notify without another rebuild.
        adapter = new MyAdapter(getActivity(), list, isGrid);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    // Picks the column count from orientation and mode: folder grid 3 portrait / 6 landscape,
    // video grid 2 / 3, list layout always 1 column. It also records isPortrait.
    private void setViewWithOrientation() {
        int o = getResources().getConfiguration().orientation;
        if (isGridView) {
            if (o == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
                if (isFile) setAdapter(6, list, true);
                else setAdapter(3, videoList, true);
            } else {
                isPortrait = true;
                if (isFile) setAdapter(3, list, true);
                else setAdapter(2, videoList, true);
            }
        } else {
            if (isFile) setAdapter(1, list, false);
            else setAdapter(1, videoList, false);
        }
    }

    private void showSortingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle("Sort By");
        String[] items = {"Title ", "Size ", "Length ", "Title [DESC]", "Size [DESC]", "Length [DESC]"};
        // A one-element array is used because the choice listener lambda can only capture
        // effectively final variables, yet the choice must change.
        int[] choice = {sortingId};
        // The switch copies p unchanged, so the stored choice always equals the tapped row index.
        builder.setSingleChoiceItems(items, choice[0], (d, p) -> {
            switch (p) {
                case 0:
                    choice[0] = 0;
                    break;
                case 1:
                    choice[0] = 1;
                    break;
                case 2:
                    choice[0] = 2;
                    break;
                case 3:
                    choice[0] = 3;
                    break;
                case 4:
                    choice[0] = 4;
                    break;
                case 5:
                    choice[0] = 5;
                    break;
            }
        });
        builder.setPositiveButton("Sort", (dialogInterface, i) -> {
            // Both lists are re-sorted, and sorting moves the ad marker like any entry, so
            // setAdInList then removes it and reinserts it in its set position.
            new Helper().sort(choice[0], list);
            new Helper().sort(choice[0], videoList);
            // setAdInList places the marker by the current isFile mode, not by the list passed, so
            // both lists here get the current mode's placement.
            setAdInList(list);
            setAdInList(videoList);
            adapter.notifyDataSetChanged();
            // The choice is saved and read back so sortingId, which later loads use, matches the
            // stored value.
            sp.edit().putInt("sort", choice[0]).apply();
            sortingId = sp.getInt("sort", 0);
        });
        builder.setNegativeButton("Cancel", (dialog, i) -> {
        });
        builder.show();
    }

    // Walks every MediaStore video row and derives its folder; the first time a non-empty folder
    // is met, it adds one ListInfo with that folder's video count and total bytes.
    final void getList() {
        ArrayList<String> paths = new ArrayList<>();
        String[] data = new String[]{MediaStore.Video.Media.DATA};
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Only the DATA (file path) column is requested; a null cursor leaves list unchanged apart
        // from the ad marker.
        Cursor cursor = Objects.requireNonNull(getContext()).getContentResolver().query(uri, data, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String dat = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    // getParent is null for a path without a parent; file then stays null, files
                    // stays an empty array and the row is skipped.
                    String folderPath = new File(dat).getParent();
                    File file = null;
                    if (folderPath != null) {
                        file = new File(folderPath);
                    }
                    File[] files = new File[0];
                    if (file != null) {
                        files = file.listFiles();
                    }
                    // sl is loaded with that folder's videos for every row, even rows of a folder
                    // already added; it is cleared at the end of each pass.
                    new Helper().setVideosListWithPath(getContext(), folderPath, sortingId, sl);
                    // paths keeps each folder to one entry; with two videos in "/m", the first row
                    // adds "/m" with count 2 and the second is skipped.
                    if (files != null)
                        if (!paths.contains(folderPath)) {
                            if (files.length != 0) {
                                paths.add(folderPath);
                                // Total size is the sum of File.length() over the folder's videos;
                                // File.length() gives 0 for a missing file, so those add nothing.
                                long len = 0;
                                for (int i = 0; i < sl.size(); i++) {
                                    len += new File(sl.get(i).path).length();
                                }
                                String name = new File(Objects.requireNonNull(folderPath)).getName();
                                // The root of primary shared storage is labelled "Internal"
                                // instead of its last path segment.
                                if (folderPath.equals("/storage/emulated/0")) name = "Internal";
                                list.add(new ListInfo(folderPath, sl.size(), len, name));
                            }
                        }
                    sl.clear();
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The folder list always ends with one ad marker when it has any entry.
        setAdInList(list);
    }

    // Fills the info dialog from one entry: parent folder as location, Helper-formatted size and
    // length, and the watched position when lwtDatabase has a row for the path.
    private void showInfoDialog(Context context, ArrayList<ListInfo> list, int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);
        TextView title = dialogView.findViewById(R.id.title);
        TextView name = dialogView.findViewById(R.id.name);
        TextView location = dialogView.findViewById(R.id.location);
        TextView size = dialogView.findViewById(R.id.size);
        TextView duration = dialogView.findViewById(R.id.duration);
        TextView wdur = dialogView.findViewById(R.id.wdur);
        TextView res = dialogView.findViewById(R.id.res);
        TextView format = dialogView.findViewById(R.id.format);
        title.setText(list.get(position).name);
        name.setText(list.get(position).name);
        location.setText(new File(list.get(position).path).getParent());
        size.setText(String.format(Locale.ENGLISH, "%s", new Helper().setFileSize(list.get(position).size)));
        duration.setText(new Helper().stringForTime(list.get(position).length));
        // Reloading dbList here also refreshes the snapshot that a later rename reads.
        dbList = new lwtDatabase(getContext()).showList();
        for (int i = 0; i < dbList.size(); i++) {
            if (dbList.get(i).path.equals(list.get(position).path)) {
                int dur = new lwtDatabase(getContext()).getDuration(list.get(position).path);
                wdur.setText(String.format(Locale.ENGLISH, "%s", new Helper().stringForTime(dur)));
            }
        }
        // MediaPlayer.create opens the file only to read its width and height for the "WxH" text;
        // it gives null for a file it cannot play, which leaves the text empty.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(list.get(position).path)));
        if (mediaPlayer != null) {
            res.setText(String.format(Locale.ENGLISH, "%dX%d", mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
            mediaPlayer.release();
        }
        // Format is everything from the last dot: "/v/clip.mp4" gives ".mp4".
        format.setText(list.get(position).path.substring(list.get(position).path.lastIndexOf(".")));
        alertDialog.setView(dialogView);
        alertDialog.setPositiveButton("Ok", (d, p) -> {

        });
        AlertDialog dialog = alertDialog.create();
        // show is wrapped so an exception while showing the dialog is only logged.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns true when the Wi-Fi radio is switched on, or when the active network reports itself
    // connected; returns false if either system service is unavailable.
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && cm != null && (wifiManager.isWifiEnabled() || (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()));
    }

    private void showYoutubeRestDialog() {
        AlertDialog.Builder youtubeDialog = new AlertDialog.Builder(getActivity());
        youtubeDialog.setIcon(R.drawable.ic_error_black_24dp);
        youtubeDialog.setTitle("Youtube restrictions");
        youtubeDialog.setMessage("Youtube videos cannot be played or downloaded");
        youtubeDialog.setPositiveButton("Ok", (dialog, i) -> {

        });
        youtubeDialog.show();
    }

    // Renames the file, keeps its extension, updates the MediaStore row, carries the watched
    // position and the NewDatabase record over to the new path, then reloads the folder.
    private void showRenameDialog(String title, String path) {
        // A one-element array lets the button lambda keep the typed name.
        final String[] na = {title};
        AlertDialog.Builder renameDialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        renameDialog.setTitle("Rename to");
        final EditText editText = new EditText(getContext());
        editText.setText(na[0]);
        editText.setHint("Enter new name");
        editText.setSingleLine(true);
        editText.setHorizontallyScrolling(true);
        editText.setSelectAllOnFocus(true);
        // toggleSoftInput opens the keyboard here, and the dismiss listener toggles it again to
        // close it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A blank name only shows an error on the field; the Rename button still runs, and
                // an unchanged title does nothing.
                if (editText.getText().toString().trim().equals("")) {
                    editText.setError("Please enter \n some text");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        renameDialog.setView(editText);
        renameDialog.setPositiveButton("Rename", (dialogInterface, i) -> {

            na[0] = editText.getText().toString();
            if (!title.equals(na[0])) {
                File f = new File(path);
                // The extension is kept: for "/v/a.mp4", typing "b" gives "b.mp4", while "b.mp4"
                // is used as typed.
                String ext = path.substring(path.lastIndexOf("."));
                String f2n = editText.getText().toString();
                if (!f2n.contains(ext)) {
                    f2n += ext;
                }
                File f2 = new File(new File(path).getParent(), f2n);
                // The MediaStore row and the scan are updated only when renameTo succeeds; the
                // database moves below run either way.
                boolean success = f.renameTo(f2);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String whereclause = MediaStore.Video.Media.DATA + "=?";
                String[] args = new String[]{f.toString()};
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DATA, f2.toString());
                if (success) {
                    Objects.requireNonNull(getContext()).getContentResolver().update(uri, contentValues, whereclause, args);
                    MediaScannerConnection.scanFile(getContext(), new String[]{f2.toString()}, null, null);
                }
                // The watched duration stored under the old path is copied to a new record under
                // the new path, using the dbList snapshot from the last bind or info dialog.
                for (int j = 0; j < dbList.size(); j++) {
                    if (f.toString().equals(dbList.get(j).path)) {
                        int dur = dbList.get(j).length;
                        new lwtDatabase(getContext()).deleteRecord(f.toString());
                        new lwtDatabase(getContext()).add(f2.toString(), String.valueOf(dur));
                    }
                }
                // A NewDatabase record under the old path is replaced by one under the new path,
                // so the renamed video keeps its badge state.
                ArrayList<String> newList = new NewDatabase(getContext()).showNewList();
                for (String s : newList) {
                    if (s.equals(f.toString())) {
                        new NewDatabase(getContext()).deleteRecord(f.toString());
                        new NewDatabase(getContext()).add(f2.toString());
                    }
                }
                newList.clear();
                // The spinner covers the one-second delay before the folder reload.
                refreshLayout.setRefreshing(true);
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    for (int a = 0; a < videoList.size(); a++) {
                        if (videoList.get(a).path.equals(f.toString()))
                            videoList.remove(a);
                    }
                    // videoList is rebuilt from currentPath with the saved sort, so the new name
                    // appears in sorted position.
                    videoList.clear();
                    new Helper().setVideosListWithPath(Objects.requireNonNull(getContext()), currentPath, sortingId, videoList);
                    refreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }, 1000);
            }
        });
        renameDialog.setNegativeButton("Cancel", (dialogInterface, i) -> {

        });
        renameDialog.setOnDismissListener(dialog -> imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0));
        renameDialog.show();
    }

    // Opens a URL in PlayActivity. The field starts with the last URL saved under "url" by the
    // download dialog.
    private void showStreamDialog() {
        String url = sp.getString("url", "");
        final EditText urlText = new EditText(getContext());
        urlText.setHint("Enter or Paste URL");
        urlText.setText(url);
        urlText.setTextSize(18);
        urlText.setSelectAllOnFocus(true);
        AlertDialog.Builder streamDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        streamDialog.setTitle("Network stream");
        streamDialog.setMessage("Enter URL : \n Network stream also support \n Facebook, Instagram or other video link. :");
        streamDialog.setView(urlText);
        streamDialog.setPositiveButton("Ok", (dialog, i) -> {
            String uri = urlText.getText().toString();
            if (uri.equals(""))
                Toast.makeText(getContext(), "Please enter URL", Toast.LENGTH_SHORT).show();
            else if (uri.startsWith("http") || uri.startsWith("https")) {
                // URLs containing either of these host fragments get the restriction dialog
                // instead of playback.
                if (uri.contains("youtube") || uri.contains("youtu.be"))
                    showYoutubeRestDialog();
                else {
                    if (!isNetworkConnected())
                        Toast.makeText(getContext(), "Network is not connected", Toast.LENGTH_SHORT).show();
                    else {
                        // Direct video file URLs play at once; any other URL first goes through
                        // extractUrl.
                        if (uri.endsWith(".mp4") || uri.endsWith(".3gp") || uri.endsWith(".webm")) {
                            Intent intent = new Intent(getContext(), PlayActivity.class);
                            intent.putExtra("url", uri);
                            try {
                                // The title is the last segment of the URL's file part: a file
                                // part of "/v/clip.mp4?x=1" gives "clip.mp4?x=1"; a malformed URL
                                // only skips the title.
                                intent.putExtra("title", new File(new URL(uri).getFile()).getName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("stream", true);
                            startActivity(intent);
                        } else extractUrl(uri);
                    }
                }
            } else Toast.makeText(getContext(), "Invalid URL", Toast.LENGTH_SHORT).show();
        });
        streamDialog.setNegativeButton("Cancel", (dialogInterface, i) -> {

        });
        // Toggling again on dismiss closes the keyboard opened above.
        streamDialog.setOnDismissListener(dialog -> imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0));
        streamDialog.show();
    }

    // Shares selected entries through one ACTION_SEND_MULTIPLE chooser; in folder mode every video
    // of every selected folder is shared.
    private void shareVideos(ArrayList<ListInfo> v) {
        checkList.clear();

        if (v.size() > 0) {
            for (int i = 0; i < v.size(); i++) {
                if (v.get(i).isSelected) {
                    checkList.add(v.get(i));
                }
            }
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (isFile) {
            ArrayList<ListInfo> newVideoList = new ArrayList<>();
            if (checkList.size() > 0) {
                for (int i = 0; i < checkList.size(); i++) {
                    String pth = checkList.get(i).path;
                    newVideoList.clear();
                    // Each selected folder's videos are loaded into the emptied newVideoList and
                    // turned into content URIs.
                    new Helper().setVideosListWithPath(Objects.requireNonNull(getContext()), pth, sortingId, newVideoList);
                    if (newVideoList.size() > 0) {
                        for (int j = 0; j < newVideoList.size(); j++) {
                            File file = new File(newVideoList.get(j).path);
                            // FileProvider builds content URIs with the package name plus
                            // ".provider" as authority; getUriForFile throws if no provider with
                            // that authority is configured.
                            Uri sUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                            uris.add(sUri);
                        }
                    }
                }
            }
        } else {
            if (checkList.size() > 0) {
                for (int i = 0; i < checkList.size(); i++) {
                    File file = new File(checkList.get(i).path);
                    Uri sUri = FileProvider.getUriForFile(Objects.requireNonNull(getContext()), getContext().getPackageName() + ".provider", file);
                    uris.add(sUri);
                }
            }
        }
        // The chooser opens only when at least one URI was built, so an empty selection does
        // nothing.
        if (uris.size() > 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "share video");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The read grant lets the receiving app open the content URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("video/*");
            startActivity(Intent.createChooser(shareIntent, "Share with"));
        }
    }

    // Keeps one ad marker in a list: existing markers are removed, then one is added at the end in
    // folder mode, or at index 6 in video mode when there are more than six items.
    final void setAdInList(ArrayList<ListInfo> list) {
        for (int p = 0; p < list.size(); p++) {
            if (list.get(p).path.equals("ad")) {
                list.remove(p);
            }
        }
        // An empty list gets no marker, so an empty folder shows no ad row.
        if (list.size() > 0) {
            ArrayList<ListInfo> videosList = new ArrayList<>(list);
            list.clear();

            // flag stays true only when every entry is an ad; a marker is added only if at least
            // one real entry remains.
            boolean flag = true;

            for (int i = 0; i < videosList.size(); i++) {
                if (!videosList.get(i).path.equals("ad")) {
                    flag = false;
                }
            }
            if (!flag) {
                if (isFile)
                    videosList.add(videosList.size(), new ListInfo("ad", "0"));
                else {
                    // For example ten videos put the ad as the seventh row (index 6), while four
                    // videos put it at index 4, the end.
                    if (videosList.size() > 6) {
                        videosList.add(6, new ListInfo("ad", "0"));
                    } else
                        videosList.add(videosList.size(), new ListInfo("ad", "0"));
                }
            }
            list.addAll(videosList);
        }
    }

    // Binds a loaded native ad to the holder's view; optional assets (advertiser, body, icon,
    // rating) are hidden when the ad has none.
    private void setupUnifiedAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.mediaView));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setAdvertiserView(adView.findViewById(R.id.advertizer));
        adView.setBodyView(adView.findViewById(R.id.body));
        adView.setCallToActionView(adView.findViewById(R.id.actionBtn));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.raingBar));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getAdvertiser() == null)
            adView.getAdvertiserView().setVisibility(View.GONE);
        else
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        if (nativeAd.getBody() == null)
            adView.getBodyView().setVisibility(View.GONE);
        else
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        if (nativeAd.getIcon() == null)
            adView.getIconView().setVisibility(View.GONE);
        else
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        if (nativeAd.getStarRating() == null)
            adView.getStarRatingView().setVisibility(View.GONE);
        else
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // setNativeAd is called after all asset views are registered and filled.
        adView.setNativeAd(nativeAd);
    }

    // Downloads a URL. A direct file gets a preview sheet with thumbnail, size and duration; other
    // URLs go through downloadVideo's extractor.
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle("Download video");
        builder.setMessage(" Enter URL : ");
        EditText editText = new EditText(getContext());
        editText.setHint("Enter or paste URL");
        builder.setView(editText);
        editText.setText(sp.getString("url", ""));
        builder.setPositiveButton("Download", (dialog, i) -> {
            String uri = editText.getText().toString();
            // The URL is saved on Download and again on dismiss, so the next stream or download
            // dialog starts with it.
            sp.edit().putString("url", uri).apply();
            if (uri.equals(""))
                Toast.makeText(getContext(), "Please enter URL", Toast.LENGTH_SHORT).show();
            else if (uri.startsWith("http") || uri.startsWith("https")) {
                if (uri.contains("youtube") || uri.contains("youtu.be"))
                    showYoutubeRestDialog();
                else {
                    if (!isNetworkConnected())
                        Toast.makeText(getContext(), "Network is not connected", Toast.LENGTH_SHORT).show();
                    else {
                        if (uri.endsWith(".mp4") || uri.endsWith(".3gp") || uri.endsWith(".webm")) {
                            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Objects.requireNonNull(getContext()));
                            bottomSheetDialog.setContentView(R.layout.bottomsheet_dialog_download);
                            ImageView imageView = bottomSheetDialog.findViewById(R.id.video_thumb);
                            TextView dur = bottomSheetDialog.findViewById(R.id.songDuration);
                            TextView txtTitle = bottomSheetDialog.findViewById(R.id.title);
                            TextView txtSize = bottomSheetDialog.findViewById(R.id.size);
                            Button play = bottomSheetDialog.findViewById(R.id.playBtn);
                            Button download = bottomSheetDialog.findViewById(R.id.downloadBtn);
                            if (imageView != null) {
                                try {
                                    // Glide is asked for a thumbnail straight from the video URL;
                                    // any failure only leaves the image empty.
                                    Glide.with(getContext()).load(new URL(uri)).into(imageView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (txtTitle != null) {
                                // The title is the last path segment of the raw URL string.
                                File f = new File(uri);
                                txtTitle.setText(f.getName());
                            }
                            // Size and duration are read off the UI thread, which may not use the
                            // network, and filled in when known.
                            Context context = bottomSheetDialog.getContext();
                            new Thread(() -> {
                                HttpURLConnection httpURLConnection = null;
                                try {
                                    // The connection is opened only to read Content-Length for the
                                    // size label; getContentLength returns -1 when the server sends
                                    // none.
                                    httpURLConnection = (HttpURLConnection) new URL(uri).openConnection();
                                    httpURLConnection.connect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                long vidSize = 0;
                                if (httpURLConnection != null) {
                                    vidSize = httpURLConnection.getContentLength();
                                }

                                httpURLConnection.disconnect();

                                // MediaPlayer.create opens the remote URL only to read its duration
                                // for the label; it gives null when the URL can't be played.
                                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(uri));
                                long size = vidSize;
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (txtSize != null) {
                                        txtSize.setText(new Helper().setFileSize(size));
                                    }
                                    if (mediaPlayer != null) {
                                        if (dur != null) {
                                            dur.setText(new Helper().stringForTime(mediaPlayer.getDuration()));
                                        }
                                        mediaPlayer.release();
                                    }
                                });
                            }).start();
                            if (play != null) {
                                // Play streams the URL in PlayActivity, titled with the last
                                // segment of the URL's path.
                                play.setOnClickListener(vi -> {
                                    try {
                                        Intent intent = new Intent(getContext(), PlayActivity.class);
                                        intent.putExtra("url", uri);
                                        File f = new File(new URL(uri).getPath());
                                        intent.putExtra("title", f.getName());
                                        intent.putExtra("stream", true);
                                        this.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            if (download != null) {
                                download.setOnClickListener(v -> {
                                    // Every download tap also starts loading a new interstitial
                                    // ad.
                                    setInterstitialAd();
                                    try {
                                        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
                                        request.setTitle(new File(uri).getName());
                                        request.setDescription("descrption");
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                        // Both folder levels are created if missing, because
                                        // DownloadManager needs the destination folder to exist.
                                        File file = new File("/storage/emulated/0/VidJetPlayer");
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        File file1 = new File("/storage/emulated/0/VidJetPlayer/VidJetDownloads");
                                        if (!file1.exists()) {
                                            file1.mkdirs();
                                        }
                                        // The file keeps the URL's last segment as its name inside
                                        // VidJetDownloads.
                                        request.setDestinationUri(Uri.parse("file://" + file1 + "/" + new File(uri).getName()));
                                        if (downloadManager != null) {
                                            downloadManager.enqueue(request);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            bottomSheetDialog.show();
                        } else {
                            downloadVideo(uri);
                        }
                    }
                }
            } else {
                Toast.makeText(getContext(), "Invalid URL", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, p) -> {

        });
        builder.setOnDismissListener(dialog -> sp.edit().putString("url", editText.getText().toString()).apply());
        builder.show();
    }

    // Creates and loads a new interstitial ad; the listener calls this method again when loading
    // fails or the ad closes, so another ad is loaded right away.
    private void setInterstitialAd(){
        MobileAds.initialize(getContext());
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                setInterstitialAd();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                setInterstitialAd();
            }
        });
    }


    // Shows a progress dialog while UrlExtractor resolves the page URL; on success the extracted
    // URL and filename stream in PlayActivity, on failure a toast appears. Both paths dismiss the
    // dialog.
    private void extractUrl(String uri) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Checking the URL...");
        progressDialog.show();
        new UrlExtractor() {

            @Override
            protected void onExtractionComplete(UrlInfo urlInfo) {
                Intent intent = new Intent(getContext(), PlayActivity.class);
                intent.putExtra("url", urlInfo.getUrl());
                intent.putExtra("title", urlInfo.getFilename());
                intent.putExtra("stream", true);
                startActivity(intent);
                progressDialog.dismiss();
            }

            @Override
            protected void onExtractionFail(String message) {
                progressDialog.dismiss();
                // Inside the anonymous class "this" is the extractor, so the toast uses its
                // context field.
                Toast.makeText(this.context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }.Extractor(getActivity().getApplicationContext(), uri);
    }


    // Like extractUrl, but a successful extraction opens the download sheet and a failure opens
    // showLinkErrorDialog.
    private void downloadVideo(String uri) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Checking the URL...");
        // Taps outside the dialog do not close it while the URL is being checked.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(dialog -> {
            UrlExtractor extractor = new UrlExtractor() {
                @Override
                protected void onExtractionComplete(UrlInfo urlInfo) {

                }

                @Override
                protected void onExtractionFail(String message) {

                }
            };
            extractor.onCancelled();
        });
        progressDialog.show();
        new UrlExtractor() {

            @Override
            protected void onExtractionComplete(UrlInfo urlInfo) {
                progressDialog.dismiss();
                showBottomsheetDialog(urlInfo);
            }

            @Override
            protected void onExtractionFail(String message) {
                progressDialog.dismiss();
                showLinkErrorDialog();
            }
        }.Extractor(getActivity().getApplicationContext(), uri);
    }

    // Explains the possible causes after extraction fails.
    private void showLinkErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle("URL checking failed.");
        builder.setMessage("It occurs when,  \n 1. Network not connected, \n 2. The url is youtube video url, \n 3. The url is Unsupported URL, \n 4. The url has not any video. \n Please try again...");
        builder.setPositiveButton("Ok", (dialog, i) -> {

        });
        builder.show();
    }

    // Download sheet for an extracted URL: thumbnail, name, size and duration come from UrlInfo;
    // Play streams it and Download saves it through DownloadManager.
    @SuppressLint("SetTextI18n")
    private void showBottomsheetDialog(UrlInfo urlInfo) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Objects.requireNonNull(getContext()));
        // The sheet closes only through its buttons or Back, not by tapping outside.
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bottomSheetDialog.setDismissWithAnimation(true);
        bottomSheetDialog.setContentView(R.layout.bottomsheet_dialog_download);
        ImageView imageView = bottomSheetDialog.findViewById(R.id.video_thumb);
        TextView dur = bottomSheetDialog.findViewById(R.id.songDuration);
        TextView txtTitle = bottomSheetDialog.findViewById(R.id.title);
        TextView txtSize = bottomSheetDialog.findViewById(R.id.size);
        Button play = bottomSheetDialog.findViewById(R.id.playBtn);
        Button download = bottomSheetDialog.findViewById(R.id.downloadBtn);
        ImageView playimg = bottomSheetDialog.findViewById(R.id.play);
        // Rounded backgrounds are applied through MainActivity.setRoundedView with a radius and
        // colour for each view.
        new MainActivity().setRoundedView(playimg, 50, 0x9F000000);
        new MainActivity().setRoundedView(dur, 5, 0xCF000000);
        new MainActivity().setRoundedView(txtSize, 5, 0xCF000000);
        imageView.setImageBitmap(urlInfo.getImage());
        txtTitle.setText(urlInfo.getFilename());
        txtSize.setText(urlInfo.getSize());
        // getDuration returns a boxed number; intValue converts it for stringForTime.
        dur.setText(new Helper().stringForTime(urlInfo.getDuration().intValue()));
        play.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PlayActivity.class);
            intent.putExtra("url", urlInfo.getUrl());
            intent.putExtra("title", urlInfo.getFilename());
            intent.putExtra("stream", true);
            startActivity(intent);
            bottomSheetDialog.dismiss();
        });
        download.setOnClickListener(v -> {
            setInterstitialAd();
            try {
                DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlInfo.getUrl()));
                request.setTitle(urlInfo.getFilename());
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                File file = new File("/storage/emulated/0/VidJetPlayer");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file1 = new File("/storage/emulated/0/VidJetPlayer/VidJetDownloads");
                if (!file1.exists()) {
                    file1.mkdirs();
                }
                // Extracted files always get ".mp4" added; a filename "clip" is saved as
                // VidJetDownloads/clip.mp4.
                request.setDestinationUri(Uri.parse("file://" + file1 + "/" + urlInfo.getFilename() + ".mp4"));
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
                // The sheet is dismissed only once the request is enqueued; an exception leaves it
                // open.
                bottomSheetDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        bottomSheetDialog.show();
    }

    // Runs only when the host handles orientation changes itself instead of being recreated; the
    // adapter is rebuilt with the column counts of the new orientation.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        if (isGridView) {
            if (!isPortrait) {
                if (isFile) setAdapter(6, list, true);
                else setAdapter(3, videoList, true);
            } else {
                if (isFile) setAdapter(3, list, true);
                else setAdapter(2, videoList, true);
            }
        } else {
            if (isFile) setAdapter(1, list, false);
            else setAdapter(1, videoList, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);
        this.menu = menu;
        // Menu item 1 is the view toggle, and its icon shows the layout a tap switches to: the
        // list icon while in grid. onOptionsItemSelected also changes it by index, so the menu
        // order must stay.
        if (isGridView) menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_view_list_black_24dp));
        else menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_view_module_black_24dp));
        menu.setGroupEnabled(1, true);
        menu.setGroupCheckable(1, true, true);
        menu.getItem(2).getGroupId();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Up works like Back from folder view: return to the folder list and restore the title
            // and Up button.
            case android.R.id.home:
                isFile = true;
                videoList.clear();
                if (actionBar != null) {
                    ((MainActivity) getActivity()).setActionBarTitle("Media Folders");
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
                File dir = new File(currentPath);
                File[] files = dir.listFiles();
                // If the folder just left is now empty, its MediaStore row is removed, it is
                // rescanned, and its entry leaves the folder list. A null listing (missing folder)
                // skips this.
                if (files != null && files.length == 0) {
                    Objects.requireNonNull(getContext()).getContentResolver().delete(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{dir.toString()});
                    MediaScannerConnection.scanFile(getContext(), new String[]{dir.toString()}, null, null);
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (dir.toString().equals(list.get(i).path))
                                list.remove(i);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // The folder adapter is rebuilt with 3 or 6 grid columns, or the list layout, to
                // match orientation.
                if (isPortrait) {
                    if (isGridView)
                        setAdapter(3, list, true);
                    else setAdapter(1, list, false);
                } else {
                    if (isGridView)
                        setAdapter(6, list, true);
                    else setAdapter(1, list, false);
                }
                break;
            case R.id.Settings:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                return true;
            // Search reloads every video into filterList, swaps the main list for the search list,
            // and puts an EditText into an ActionMode as the search bar.
            case R.id.app_bar_search:
                isFromSearch = true;
                filterList.clear();
                new Helper().setVideosList(Objects.requireNonNull(getContext()), 0, filterList);
                searchRecyclerView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                final EditText editText = new EditText(getContext());
                editText.setHint("Search video");
                // These colours set the hint, background and text colours of the search field.
                editText.setHintTextColor(0x9FFFFFFF);
                editText.setBackgroundColor(0xFF2970FF);
                editText.setTextColor(Color.WHITE);
                editText.setTextSize(20);
                editText.setHorizontallyScrolling(true);
                editText.setSingleLine(true);
                editText.setFocusable(true);
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every change rebuilds filteredList by case-insensitive substring match
                        // on trimmed names; "Cat" matches "My cat clip". A blank query leaves it
                        // empty.
                        filteredList.clear();
                        for (int c = 0; c < filterList.size(); c++) {
                            final String name = filterList.get(c).name.toLowerCase().trim();
                            final String query = s.toString().toLowerCase().trim();
                            if (!query.trim().equals("")) {
                                if (name.contains(query)) {
                                    filteredList.add(filterList.get(c));
                                }
                            }
                            searchAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // The ActionMode covers the action bar with the search field; ending it restores
                // the normal list.
                ActionMode.Callback hideActionBarListener = new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        mode.setCustomView(editText);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Focus and the keyboard are requested each time the mode is prepared, so
                        // typing can start at once.
                        if (editText.requestFocus()) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Leaving search clears both search lists and hides the keyboard before
                        // showing the main list again.
                        actionBar.show();
                        isFromSearch = false;
                        filterList.clear();
                        filteredList.clear();
                        imm.hideSoftInputFromWindow(searchRecyclerView.getWindowToken(), 0);
                        recyclerView.setVisibility(View.VISIBLE);
                        searchRecyclerView.setVisibility(View.GONE);
                    }
                };

                Objects.requireNonNull(getActivity()).startActionMode(hideActionBarListener);
                return true;
            case R.id.download:
                showDownloadDialog();
                return true;
            case R.id.refresh:
                // Same reload as swipe-to-refresh, but the spinner must be started by hand because
                // no swipe started it.
                refreshLayout.setRefreshing(true);
                if (isFile) list.clear();
                else videoList.clear();
                adapter.notifyDataSetChanged();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                            if (isFile)
                                getList();
                            else {
                                new Helper().setVideosListWithPath(Objects.requireNonNull(getContext()), currentPath, sortingId, videoList);
                                setAdInList(videoList);
                            }
                            refreshLayout.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                        });
                    }
                }, 1000);
                return true;
            case R.id.sortBy:
                showSortingDialog();
                return true;
            case R.id.status:
                startActivity(new Intent(getActivity(), StatusActivity.class));
                return true;
            case R.id.stream:
                showStreamDialog();
                return true;
            case R.id.viewBy:
                // The toggle flips isGridView, swaps the icon, rebuilds the adapter for the
                // current mode and orientation, and saves the choice under "isGrid".
                if (!isGridView) {
                    isGridView = true;
                    menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_view_list_black_24dp));
                    if (!isPortrait) {
                        if (isFile) setAdapter(6, list, true);
                        else setAdapter(3, videoList, true);
                    } else {
                        if (isFile) setAdapter(3, list, true);
                        else setAdapter(2, videoList, true);
                    }
                    sp.edit().putBoolean("isGrid", true).apply();
                } else {
                    isGridView = false;
                    menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_view_module_black_24dp));
                    if (isFile) setAdapter(1, list, false);
                    else setAdapter(1, videoList, false);
                    sp.edit().putBoolean("isGrid", false).apply();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // Rereads sort and display settings, as when returning from SettingsActivity, and re-binds
    // rows so size and count visibility follow them.
    @Override
    public void onStart() {
        super.onStart();
        sortingId = sp.getInt("sort", 0);
        isShowLength = settingsPrefs.getBoolean("showLength", true);
        isShowSize = settingsPrefs.getBoolean("showSize", true);
        // The notify is wrapped so a missing adapter is only logged.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Stage one: close the search overlay and keep the current list.
        if (isFromSearch) {
            isFromSearch = false;
            filterList.clear();
            Objects.requireNonNull(actionBar).show();
            recyclerView.setVisibility(View.VISIBLE);
            searchRecyclerView.setVisibility(View.GONE);
            imm.hideSoftInputFromWindow(searchRecyclerView.getWindowToken(), 0);
        } else {
            if (isFile) {
                try {
                    // Stage three: already at the folder list, so finishAffinity closes this
                    // activity and those below it in the task.
                    Objects.requireNonNull(getActivity()).finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Stage two: leave the folder, apply the same empty-folder handling as the Up
                // button, and show the folder list again.
                isFile = true;
                videoList.clear();
                if (actionBar != null) {
                    ((MainActivity) getActivity()).setActionBarTitle("Media Folders");
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                }
                File dir = new File(currentPath);
                File[] files = dir.listFiles();
                if (files != null && files.length == 0) {
                    Objects.requireNonNull(getActivity()).getContentResolver().delete(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media.DATA + "=?", new String[]{dir.toString()});
                    MediaScannerConnection.scanFile(getContext(), new String[]{dir.toString()}, null, null);
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (dir.toString().equals(list.get(i).path))
                                list.remove(i);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                if (isPortrait) {
                    if (isGridView)
                        setAdapter(3, list, true);
                    else setAdapter(1, list, false);
                } else {
                    if (isGridView)
                        setAdapter(6, list, true);
                    else setAdapter(1, list, false);
                }
            }
        }
    }

    // Serves both lists: view type 1 is an ad marker and 2 a real entry. The holder class depends
    // on the fragment's isFile when the holder is created, so any mode change comes with a rebuild
    // through setAdapter.
    class MyAdapter extends RecyclerView.Adapter {
        final Context context;
        final ArrayList<ListInfo> customList;
        /**
         * isGrid is fixed per adapter and picks the grid or list item layout.
         */
        final boolean isGrid;
        int type;


        MyAdapter(Context ctx, ArrayList<ListInfo> list, boolean isGrid) {
            this.context = ctx;
            this.isGrid = isGrid;
            this.customList = list;
        }

        @Override
        public int getItemViewType(int position) {
            // Any entry whose path is "ad" renders as a native ad.
            if (customList.get(position).path.equals("ad"))
                type = 1;
            else {
                type = 2;
            }
            return type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unified_adview, parent, false);
                return new UnifiedHolder(view);
            } else {
                // isFile is read from the fragment, so folder and video holders never mix within
                // one adapter's life, which keeps the casts in onBindViewHolder valid.
                if (isFile) {
                    View view;
                    if (isGrid)
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_grid_item, parent, false);
                    else
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false);
                    return new FileHolder(view);
                } else {
                    View view;
                    if (isGrid)
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_grid, parent, false);
                    else
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
                    return new VideoHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vHolder, int position) {
            // Each bind of an ad row starts a new AdLoader; the view shows when an ad loads and is
            // hidden when loading fails.
            switch (getItemViewType(position)) {
                case 1:
                    UnifiedNativeAdView adView = ((UnifiedHolder) vHolder).adView;
                    AdLoader adLoader = new AdLoader.Builder(context, getString(R.string.native_ad_id))
                            .forUnifiedNativeAd(unifiedNativeAd -> setupUnifiedAdView(unifiedNativeAd, adView))
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    adView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    adView.setVisibility(View.GONE);
                                }
                            })
                            .build();
                    adLoader.loadAd(new AdRequest.Builder().build());
                    break;
                case 2:
                    break;
            }
            // Real entries are bound by mode: folder rows first, video rows in the else branch.
            if (getItemViewType(position) == 2) {
                if (isFile) {
                    FileHolder fileHolder = (FileHolder) vHolder;
                    // Visibility of the video count and the size follows the show flags read in
                    // onStart.
                    if (isShowLength)
                        fileHolder.textView2.setVisibility(View.VISIBLE);
                    else
                        fileHolder.textView2.setVisibility(View.GONE);
                    if (isShowSize)
                        fileHolder.sizeText.setVisibility(View.VISIBLE);
                    else
                        fileHolder.sizeText.setVisibility(View.GONE);
                    // Selected folders show the check mark and a tinted background; unselected
                    // ones return to the plain background.
                    if (customList.get(position).isSelected) {
                        fileHolder.checkImg.setVisibility(View.VISIBLE);
                        fileHolder.linearLayout.setBackgroundColor(0x4F2970FF);
                    } else {
                        fileHolder.checkImg.setVisibility(View.GONE);
                        fileHolder.linearLayout.setBackgroundColor(0x3fffffff);
                    }
                    fileHolder.textView1.setText(customList.get(position).name);
                    fileHolder.textView2.setText(String.format(Locale.ENGLISH, "%d", customList.get(position).length));
                    fileHolder.sizeText.setText(new Helper().setFileSize(customList.get(position).size));
                    new MainActivity().setRoundedView(fileHolder.sizeText, 5, 0x1F2196F3);
                    // sl is borrowed to list the folder's videos; ncount counts those whose path
                    // is not in NewDatabase's list, and both lists are cleared again.
                    sl.clear();
                    new Helper().setVideosListWithPath(Objects.requireNonNull(getContext()), customList.get(position).path, 0, sl);
                    ArrayList<String> newArrayList = new NewDatabase(getContext()).showNewList();
                    int ncount = 0;
                    for (int k = 0; k < sl.size(); k++) {
                        if (!newArrayList.contains(sl.get(k).path))
                            ncount++;
                    }
                    sl.clear();
                    newArrayList.clear();
                    new MainActivity().setRoundedView(fileHolder.newText, 50, 0xFFF33446);
                    // The badge caps at "99+" with smaller text: 150 shows "99+", 42 shows "42",
                    // and 0 hides the badge.
                    if (ncount < 100)
                        fileHolder.newText.setText(String.format(Locale.ENGLISH, "%d", ncount));
                    else {
                        ncount = 99;
                        fileHolder.newText.setTextSize(13);
                        fileHolder.newText.setText(String.format(Locale.ENGLISH, "%d+", ncount));
                    }
                    if (ncount == 0)
                        fileHolder.newText.setVisibility(View.GONE);
                    else fileHolder.newText.setVisibility(View.VISIBLE);
                    // Outside selection mode a tap opens the folder: mode switch, currentPath,
                    // videos with ad, title, and a video adapter with 2 or 3 grid columns. Inside
                    // selection mode it toggles the row.
                    fileHolder.linearLayout.setOnClickListener(v -> {
                        if (!isSelected) {
                            isFile = false;
                            videoList.clear();
                            currentPath = customList.get(position).path;
                            new Helper().setVideosListWithPath(getContext(), currentPath, sortingId, videoList);
                            setAdInList(videoList);
                            if (actionBar != null) {
                                ((MainActivity) getActivity()).setActionBarTitle(new File(customList.get(position).path).getName());
                                actionBar.setDisplayHomeAsUpEnabled(true);
                                actionBar.setDisplayShowHomeEnabled(true);
                            }
                            if (isPortrait) {
                                if (isGrid)
                                    setAdapter(2, videoList, true);
                                else setAdapter(1, videoList, false);
                            } else {
                                if (isGrid)
                                    setAdapter(3, videoList, true);
                                else setAdapter(1, videoList, false);
                            }
                        } else {
                            customList.get(position).toggleChecked();
                            notifyDataSetChanged();
                        }
                    });
                    // A long press forces folder mode, toggles the row and opens the action mode
                    // only once; later long presses only toggle.
                    fileHolder.linearLayout.setOnLongClickListener(v -> {
                        isFile = true;
                        customList.get(position).toggleChecked();
                        notifyDataSetChanged();
                        if (!isSelected) {
                            isSelected = true;
                            Objects.requireNonNull(getActivity()).startActionMode(callback);
                        }
                        return true;
                    });
                } else {

                    VideoHolder videoHolder = (VideoHolder) vHolder;
                    // In grid view video rows get a fixed pixel width, wider in landscape.
                    if (isGridView) {
                        LinearLayout.LayoutParams layoutParams;
                        if (isPortrait)
                            layoutParams = new LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.WRAP_CONTENT);
                        else
                            layoutParams = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.WRAP_CONTENT);

                        videoHolder.linearLayout.setLayoutParams(layoutParams);
                    }
                    // wlen is the watched position from lwtDatabase for this path, 0 when none; if
                    // several rows match, the last wins.
                    dbList.clear();
                    dbList = new lwtDatabase(getContext()).showList();
                    int wlen = 0;
                    for (int w = 0; w < dbList.size(); w++) {
                        if (dbList.get(w).path.equals(customList.get(position).path)) {
                            wlen = dbList.get(w).length;
                        }
                    }
                    videoHolder.optionView.setOnClickListener(v -> {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle(customList.get(position).name);
                        // Option indices: 0 rename, 1 clear watched duration, 2 share, 3 delete, 4
                        // info.
                        dialog.setItems(new String[]{"Rename", "Remove watched duration", "Share", "delete", "Information"}, (d, i) -> {
                            switch (i) {
                                case 0:
                                    showRenameDialog(customList.get(position).name, customList.get(position).path);
                                    d.dismiss();
                                    break;
                                case 1:
                                    // Deletes the watched record for this path, and the rebind
                                    // hides its progress bar.
                                    for (int w = 0; w < dbList.size(); w++) {
                                        if (customList.get(position).path.equals(dbList.get(w).path)) {
                                            new lwtDatabase(getContext()).deleteRecord(dbList.get(w).path);
                                        }
                                    }
                                    notifyDataSetChanged();
                                    break;
                                case 2:
                                    // A single video is shared through a FileProvider content URI
                                    // with the same authority as shareVideos.
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, customList.get(position).name);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(customList.get(position).path)));
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    shareIntent.setType("video/*");
                                    startActivity(Intent.createChooser(shareIntent, "Share with"));
                                    d.dismiss();
                                    break;
                                case 3:
                                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);
                                    deleteDialog.setTitle("Delete ?");
                                    deleteDialog.setIcon(R.drawable.ic_delete_black_24dp);
                                    deleteDialog.setMessage(customList.get(position).name);
                                    deleteDialog.setPositiveButton("Delete", (dialog1, which) -> {
                                        // Removes the MediaStore row by path and rescans it, drops
                                        // the entry from customList, and rebuilds the folder list
                                        // so folder counts and sizes match.
                                        File f = new File(customList.get(position).path);
                                        Objects.requireNonNull(getContext()).getContentResolver().delete(
                                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                MediaStore.Video.Media.DATA + "=?", new String[]{f.toString()});
                                        MediaScannerConnection.scanFile(getContext(), new String[]{f.toString()}, null, null);
                                        customList.remove(position);
                                        notifyDataSetChanged();
                                        list.clear();
                                        getList();
                                    });
                                    deleteDialog.setNegativeButton("Cancel", (dialog12, which) -> {

                                    });
                                    deleteDialog.show();
                                    d.dismiss();
                                    break;
                                case 4:
                                    showInfoDialog(context, customList, position);
                                    d.dismiss();
                                    break;
                            }
                        });
                        dialog.show();
                    });
                    // Selection tint is drawn as the thumbnail's foreground, which exists only
                    // from API 23; older devices show just the check mark.
                    ColorDrawable colorDrawable = new ColorDrawable();
                    if (customList.get(position).isSelected) {
                        videoHolder.checkImg.setVisibility(View.VISIBLE);
                        colorDrawable.setColor(0x7F2970FF);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            videoHolder.imageView.setForeground(colorDrawable);
                        }
                    } else {
                        videoHolder.checkImg.setVisibility(View.GONE);
                        colorDrawable.setColor(Color.TRANSPARENT);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            videoHolder.imageView.setForeground(colorDrawable);
                        }
                    }
                    videoHolder.titleView.setText(customList.get(position).name);
                    videoHolder.duration.setText(new Helper().stringForTime(customList.get(position).length));
                    Glide.with(context).load(customList.get(position).path).into(videoHolder.imageView);
                    // The "new" badge shows while the path is absent from NewDatabase's list.
                    if (new NewDatabase(getContext()).showNewList().contains(customList.get(position).path)) {
                        videoHolder.newText.setVisibility(View.GONE);
                    } else {
                        videoHolder.newText.setVisibility(View.VISIBLE);
                    }
                    // The progress bar shows the watched share, for example wlen 30 of length 120
                    // fills a quarter. It appears only when the "new" badge is hidden.
                    if (wlen > 0) {
                        videoHolder.progressBar.setMax(customList.get(position).length);
                        videoHolder.progressBar.setProgress(wlen);
                        if (videoHolder.newText.getVisibility() == View.GONE)
                            videoHolder.progressBar.setVisibility(View.VISIBLE);
                    } else videoHolder.progressBar.setVisibility(View.GONE);
                    new MainActivity().setRoundedView(videoHolder.newText, 5, 0xFFF33446);
                    new MainActivity().setRoundedView(videoHolder.duration, 5, 0xFF000000);
                    new MainActivity().setRoundedView(videoHolder.imageView, 5, 0xFF000000);
                    // Outside selection mode a tap plays the video in PlayActivity with the
                    // current sort and the ACTION_CANCEL action, and a broadcast with that action
                    // is sent.
                    videoHolder.linearLayout.setOnClickListener(v -> {
                        if (!isSelected) {
                            Intent intent = new Intent(getContext(), PlayActivity.class);
                            intent.putExtra("path", customList.get(position).path);
                            intent.putExtra("sort", sortingId);
                            intent.setAction(new PlayActivity().ACTION_CANCEL);
                            startActivity(intent);
                            Objects.requireNonNull(getActivity()).sendBroadcast(new Intent(new PlayActivity().ACTION_CANCEL));

                        } else {
                            customList.get(position).toggleChecked();
                            notifyDataSetChanged();

                        }
                    });
                    // A long press toggles this video and opens the shared action mode only if it
                    // is not already open.
                    videoHolder.linearLayout.setOnLongClickListener(v -> {
                        customList.get(position).toggleChecked();
                        if (!isSelected) {
                            isSelected = true;
                            Objects.requireNonNull(getActivity()).startActionMode(callback);
                        }
                        notifyDataSetChanged();
                        return true;
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return customList.size();
        }

        /**
         * Holds a folder row's views; the ids come from both folder layouts, so both must define
         * them.
         */
        private class FileHolder extends RecyclerView.ViewHolder {
            final LinearLayout linearLayout;
            final TextView textView1, textView2, sizeText;
            final ImageView checkImg;
            final TextView newText;

            FileHolder(@NonNull View v) {
                super(v);
                linearLayout = v.findViewById(R.id.linearLayout);
                textView1 = v.findViewById(R.id.textView1);
                textView2 = v.findViewById(R.id.textView2);
                sizeText = v.findViewById(R.id.sizeText);
                checkImg = v.findViewById(R.id.checkImage);
                newText = v.findViewById(R.id.newText);
            }
        }

        /**
         * Holds a video row's views; item_video and item_video_grid must both define these ids.
         */
        private class VideoHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;
            final TextView duration, titleView;
            final ImageView checkImg, optionView;
            final LinearLayout linearLayout;
            final TextView newText;
            final ProgressBar progressBar;

            VideoHolder(@NonNull View v) {
                super(v);
                imageView = v.findViewById(R.id.video_thumb);
                duration = v.findViewById(R.id.songDuration);
                titleView = v.findViewById(R.id.textView);
                checkImg = v.findViewById(R.id.checkImage);
                optionView = v.findViewById(R.id.options);
                linearLayout = v.findViewById(R.id.linearLayout);
                newText = v.findViewById(R.id.newText);
                progressBar = v.findViewById(R.id.pb);
            }
        }

        /**
         * Registers the native ad asset views once per holder; setupUnifiedAdView registers them
         * again before binding each loaded ad.
         */
        private class UnifiedHolder extends RecyclerView.ViewHolder {
            final UnifiedNativeAdView adView;

            UnifiedHolder(View itemView) {
                super(itemView);
                adView = itemView.findViewById(R.id.unified);
                adView.setMediaView(adView.findViewById(R.id.mediaView));
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setAdvertiserView(adView.findViewById(R.id.advertizer));
                adView.setBodyView(adView.findViewById(R.id.body));
                adView.setCallToActionView(adView.findViewById(R.id.actionBtn));
                adView.setIconView(adView.findViewById(R.id.ad_icon));
                adView.setStarRatingView(adView.findViewById(R.id.raingBar));
            }
        }
    }

    // Lists filteredList with the video row layout and the options button hidden; a tap plays the
    // video and closes the search overlay.
    class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {

        @NonNull
        @Override
        public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new SearchHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull SearchHolder searchHolder, int position) {
            // The click plays the match with an isFromSearch extra, sends the ACTION_CANCEL
            // broadcast, then restores the action bar and main list as onBackPressed does.
            searchHolder.linearLayout.setOnClickListener(v -> {
                isFromSearch = false;
                imm.hideSoftInputFromWindow(searchRecyclerView.getWindowToken(), 0);
                Intent intent = new Intent(getActivity(), PlayActivity.class);
                intent.putExtra("path", filteredList.get(position).path);
                intent.putExtra("isFromSearch", true);
                startActivity(intent);
                Objects.requireNonNull(getActivity()).sendBroadcast(new Intent(new PlayActivity().ACTION_CANCEL));
                if (actionBar != null)
                    actionBar.show();
                isFromSearch = false;
                filterList.clear();
                imm.hideSoftInputFromWindow(searchRecyclerView.getWindowToken(), 0);
                recyclerView.setVisibility(View.VISIBLE);
                searchRecyclerView.setVisibility(View.GONE);
            });

            // Watched position and the "new" badge use the same rules as video rows in MyAdapter.
            dbList.clear();
            dbList = new lwtDatabase(getContext()).showList();
            int wlen = 0;
            for (int w = 0; w < dbList.size(); w++) {
                if (dbList.get(w).path.equals(filteredList.get(position).path)) {
                    wlen = dbList.get(w).length;
                }
            }
            if (new NewDatabase(getContext()).showNewList().contains(filteredList.get(position).path)) {
                searchHolder.newText.setVisibility(View.GONE);
            } else {
                searchHolder.newText.setVisibility(View.VISIBLE);
            }
            // The bar shows only when a watched position exists and the "new" badge is hidden.
            if (wlen > 0) {
                searchHolder.progressBar.setMax(filteredList.get(position).length);
                searchHolder.progressBar.setProgress(wlen);
                if (searchHolder.newText.getVisibility() == View.GONE)
                    searchHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                searchHolder.progressBar.setVisibility(View.GONE);
            }
            new MainActivity().setRoundedView(searchHolder.newText, 5, 0xFFF33446);
            new MainActivity().setRoundedView(searchHolder.duration, 5, 0xFF000000);
            new MainActivity().setRoundedView(searchHolder.imageView, 5, 0xFF000000);
            searchHolder.optionView.setVisibility(View.GONE);
            searchHolder.titleView.setText(filteredList.get(position).name);
            searchHolder.duration.setText(new Helper().stringForTime(filteredList.get(position).length));
            Glide.with(Objects.requireNonNull(getContext())).load(filteredList.get(position).path).into(searchHolder.imageView);
        }

        @Override
        public int getItemCount() {
            return filteredList.size();
        }

        class SearchHolder extends RecyclerView.ViewHolder {
            final ImageView imageView, optionView;
            final TextView duration, titleView;
            final TextView newText;
            final LinearLayout linearLayout;
            final ProgressBar progressBar;

            SearchHolder(@NonNull View v) {
                super(v);
                imageView = v.findViewById(R.id.video_thumb);
                duration = v.findViewById(R.id.songDuration);
                titleView = v.findViewById(R.id.textView);
                optionView = v.findViewById(R.id.options);
                newText = v.findViewById(R.id.newText);
                linearLayout = v.findViewById(R.id.linearLayout);
                progressBar = v.findViewById(R.id.pb);
            }
        }
    }
}
