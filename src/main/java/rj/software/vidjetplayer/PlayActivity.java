/*
 * Plays one video at a time through ExoPlayer, from a local file in a list of sibling or searched
 * videos, from a URL, or from a URI handed over by another app. onCreate reads the preferences and
 * intent extras, builds the shared player, and picks one of three entry paths
 * (initThirdPartyIntent, initURL, initMedia). Each path builds a media source and reaches init,
 * which probes the size and duration, wires every control and starts playback. createMp switches
 * to another list entry: it saves the old position in lwtDatabase and returns to init, possibly
 * through the resume dialog. Touch moves on the overlay change brightness, volume and position,
 * and notification buttons send broadcasts to VideoReceiver, which keeps controlling the player in
 * background play after onPause.
 */
package rj.software.vidjetplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

public class PlayActivity extends AppCompatActivity implements View.OnTouchListener {


    /**
     * Action strings shared by the PendingIntents built in showNotification and by the switch in
     * VideoReceiver. onCreate registers one IntentFilter per string, so an action added here also
     * needs a filter and a case there.
     */
    private static final String ACTION_OPEN = "rj.software.vidjetplayer.ACTION_OPEN", ACTION_PLAY = "rj.software.vidjetplayer.ACTION_PLAY",
        ACTION_PAUSE = "rj.software.vidjetplayer.ACTION_PAUSE", ACTION_NEXT =
        "rj.software.vidjetplayer.ACTION_NEXT", ACTION_PREVIOUS =
        "rj.software.vidjetplayer.ACTION_PREVIOUS", ACTION_REWIND =
        "rj.software.vidjetplayer.ACTION_REWIND", ACTION_FORWARD =
        "rj.software.vidjetplayer.ACTION_FORWARD";
    /**
     * Though not static, this is a final String set from a constant, so Java treats it as a
     * constant variable. That is what lets VideoReceiver use it as a case label beside the static
     * actions.
     */
    final String ACTION_CANCEL = "rj.software.vidjetplayer.ACTION_CANCEL";
    private static final String CHANNEL_ID = "channelId";
    /**
     * The one id used to post the playback notification and to cancel it in onResume, onDestroy
     * and on ACTION_CANCEL. Each refresh posts under it again and replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 9;
    private boolean isFromSearch = false;
    /**
     * Toggled by showVideo. When false, the player view is drawn at alpha 0 while the sound goes
     * on.
     */
    private boolean isShowVideo = true;
    private boolean isExpandLeftShowing = false;
    /**
     * Media now playing: a file path, the stream URL, or the path resolved from another app's URI.
     * It keys the resume records in lwtDatabase, the NewDatabase list, the title and the path
     * handed back to MainActivity.
     */
    private String path = "";
    /**
     * Directory of path. initMedia loads the videos in it, with the given sort, when the video was
     * not opened from search or status.
     */
    private String parent = "";
    private ImageView locked, lock, expandLeft, rotate, nightImg, bgPlay, previous, play, myListImageView, next, back, options,
        repeat, transform, hide;
    private View view1, view2;
    private ProgressBar volumebar, brightnessBar;
    /**
     * Brightness and volume use a 0 to 100 scale and change by one unit per qualifying move event
     * in commonBrightness and commonVolume.
     */
    private int brightness = 0;
    private int volume = 0;
    private LinearLayout topLayout, includeMC;
    private LinearLayout volumeLayout, brightnessLayout;
    LinearLayout abLayout, touchLayout;
    RelativeLayout touchView;
    private SeekBar seekBar;
    RemoteViews rvExp, rvMini;
    /**
     * Changed by 1000 in either direction on each horizontal seek step in commonSeek.
     */
    int seek = 0;
    private PlayerView playerView;
    /**
     * Live equalizer settings. onAudioSessionId applies the band values, and showEqualizer uses
     * all of them as the dialog's starting state. They start from the stored sp* values and change
     * only when the equalizer dialog is dismissed.
     */
    private int presetPos, reverbPos, seek1, seek2, seek3, seek4, seek5, bassVal, virtVal;
    /**
     * Values as read from the "play" preferences in onCreate; they are copied into the live fields
     * above.
     */
    int spPreset, spReverb, spSeek1, spSeek2, spSeek3, spSeek4, spSeek5, spBass, spVirt;
    private TextView title, abImg, speed, volumeText, brightnessText, songTime, playText;
    TextView currentTime;
    /**
     * Playback speed in hundredths, so 100 means 1.0x. The speed dialog maps its bar progress
     * 0..250 to 50..300, which is 0.5x to 3.0x.
     */
    private int speedInt = 100;
    private int numOfTap = 0;
    /**
     * Stream index at startup. commonVolume compares the 0..100 volume against it to choose
     * between ADJUST_LOWER and ADJUST_RAISE before setting the exact index.
     */
    private int currentVolume = 0;
    /**
     * 0 means leave when the video ends, 1 means go to the next list item and wrap to the first, 2
     * means replay the same item. The repeat button cycles it 0, 1, 2, 0, and the intent extra
     * "repeat" gives the start value.
     */
    private int REPEAT_MODE = 0;
    private boolean isLocked = false;
    private boolean isTransform = false;
    boolean isChecked = false;
    boolean isLooping = false;
    private boolean ismyListShowing = false;
    private boolean isPortrait = false;
    /**
     * isResume is set by the resume dialog and makes init seek to time. isSettingsResume is the
     * "resume" setting, which defaults to true. isSwitched is the equalizer on/off state used
     * whenever effects are created or shown.
     */
    private boolean isResume, isSettingsResume, isSwitched;
    long touchDownMs = 0;
    /**
     * time holds the saved resume position in ms for the current item, read from lwtDatabase.
     * createMp sets it to 0 before reading the new item's value.
     */
    private long lastTapMs = 0, time = 0;
    /**
     * Adds 400000 times each seek step in commonSeek; reset to 0 on every ACTION_UP.
     */
    float seekDis = 0;




    /**
     * Color picker state as one-element arrays, so the anonymous slider listeners can write to
     * them. They start as opaque black and cancel resets them to that.
     */
    final int[] alpha = {255}, red = {0}, green = {0}, blue = {0};
    /**
     * A-B loop points in ms, taken from the seek bar progress when the A and B buttons are
     * pressed.
     */
    long A = 0, B = 0;

    /**
     * Videos that previous, next, repeat-all and the list sheet step through. initMedia fills it;
     * the URL and third-party paths leave it empty, which createMp treats as a single video.
     */
    private final ArrayList<ListInfo> list = new ArrayList<>();
    /**
     * Saved resume records, reloaded in initMedia and setBsDialogList. VideoAdapter reads it to
     * show per-item progress.
     */
    private ArrayList<ListInfo> dbList = new ArrayList<>();
    private lwtDatabase db;
    /**
     * isOnNoti is true while background play redraws the notification after onPause. onResume,
     * ACTION_CANCEL and onDestroy clear it, which also stops the redraw loop.
     */
    private boolean isStatus = false, isMoving = false, isZooming = false, isBgPlay = false, isOnNoti = false;
    /**
     * Whether the A and B loop points are set. The loop runnable keeps running only while both are
     * true.
     */
    boolean isAchecked = false, isBchecked = false;
    private boolean isVideoStream = false, isNightMode = false, isThirdPartyIntent = false;
    /**
     * Index of the playing item in list. It stays 0 when the path is not found or the list is
     * empty.
     */
    private int currentPos;
    /**
     * The "play" preference file, holding the equalizer values, the equalizer switch and the
     * speed. settingPrefs holds the app settings such as "resume".
     */
    private SharedPreferences sp;
    SharedPreferences settingPrefs;
    Notification.Builder notification;
    NotificationManager notificationManager;
    SimpleExoPlayer exoPlayer;
    private Player.EventListener playerListener;
    DefaultExtractorsFactory factory;
    DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    private MediaPlayer mp;
    PopupMenu popupMenu;
    Menu menu;
    private InterstitialAd interstitialAd;
    private Equalizer equalizer;
    private Virtualizer virtualizer;
    // Takes the notification actions until the activity is destroyed.
    private final VideoReceiver videoReceiver = new VideoReceiver();
    private PresetReverb presetReverb;
    private BassBoost bassBoost;
    private BottomSheetDialog bsdialog;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;







    /**
     * Binds views, reads the saved state and intent extras, registers the notification receiver
     * and builds the player. It then picks the entry path by intent: ACTION_VIEW from another app,
     * a "stream" URL, or a file from the app's own lists.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        playerView = findViewById(R.id.playerView);
        locked = findViewById(R.id.locked);
        touchView = findViewById(R.id.touchview);
        topLayout = findViewById(R.id.topLayout);
        includeMC = findViewById(R.id.mediaController);
        back = findViewById(R.id.back);
        options = findViewById(R.id.options);
        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        lock = findViewById(R.id.lock);
        previous = findViewById(R.id.previous);
        play = findViewById(R.id.play);
        next = findViewById(R.id.next);
        myListImageView = findViewById(R.id.listImageView);
        repeat = findViewById(R.id.repeat);
        rotate = findViewById(R.id.rotate);
        nightImg = findViewById(R.id.nightMode);
        abImg = findViewById(R.id.abImg);
        bgPlay = findViewById(R.id.bgPlay);
        seekBar = findViewById(R.id.mediacontroller_progress);
        currentTime = findViewById(R.id.time_current);
        songTime = findViewById(R.id.songTime);
        transform = findViewById(R.id.transform);
        touchLayout = findViewById(R.id.touchLayout);
        expandLeft = findViewById(R.id.expendLeft);
        hide = findViewById(R.id.hide);
        speed = findViewById(R.id.speed);
        volumeLayout = findViewById(R.id.volumeLayout);
        brightnessLayout = findViewById(R.id.brightnessLayout);
        abLayout = findViewById(R.id.abLayout);
        title = findViewById(R.id.titleText);
        volumeText = findViewById(R.id.volumeText);
        brightnessText = findViewById(R.id.brightnessText);
        playText = findViewById(R.id.playText);
        volumebar = findViewById(R.id.volumebar);
        brightnessBar = findViewById(R.id.brightnessbar);
        // The builder is kept in a field and reused by each showNotification refresh, which only
        // changes its content before notify.
        notification = new Notification.Builder(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is missing, volume stays 0, and later volume gestures use the null
        // manager inside onTouch's catch.
        if (manager != null){
            currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The volume is kept on a 0 to 100 scale, at six units per stream step. For example,
            // stream index 10 becomes 60, and commonVolume turns 60 back into index 10.
            volume = currentVolume * 6;
        }
        final Window window = this.getWindow();
        // Black status and navigation bars, with the action bar hidden, so only the player's own
        // overlay controls show.
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // register receiver
        final String[] intentFilters = new String[]{ACTION_PLAY, ACTION_PAUSE, ACTION_PREVIOUS, ACTION_NEXT, ACTION_REWIND, ACTION_FORWARD,
            ACTION_OPEN, ACTION_CANCEL};
        // The same receiver instance is registered once per action string, and onDestroy
        // unregisters it with a single call.
        for (String s : intentFilters){
            registerReceiver(videoReceiver, new IntentFilter(s));
        }
        sp = getSharedPreferences("play", MODE_PRIVATE); // init shared pref
        settingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so resume offers appear unless the setting is turned off.
        isSettingsResume = settingPrefs.getBoolean("resume", true);
        REPEAT_MODE = getIntent().getIntExtra("repeat", 0);
        isPortrait = getIntent().getBooleanExtra("isPortrait", false);
        isFromSearch = getIntent().getBooleanExtra("isFromSearch", false);
        isStatus = getIntent().getBooleanExtra("isStatus", false);
        // Equalizer on/off as last saved by onEqualizerSwitchChanged; copied into isSwitched
        // below.
        isChecked = sp.getBoolean("isChecked", false);
        spPreset = sp.getInt("preset", 0);
        spReverb = sp.getInt("reverb", 0);
        spSeek1 = sp.getInt("seek1", 0);
        spSeek2 = sp.getInt("seek2", 0);
        spSeek3 = sp.getInt("seek3", 0);
        spSeek4 = sp.getInt("seek4", 0);
        spSeek5 = sp.getInt("seek5", 0);
        spBass = sp.getInt("bass", 0);
        spVirt = sp.getInt("virt", 0);
        // Stored in hundredths, the same unit the speed dialog saves on dismiss.
        speedInt = sp.getInt("speed", 100);
        presetPos = spPreset;
        reverbPos = spReverb;
        seek1 = spSeek1;
        seek2 = spSeek2;
        seek3 = spSeek3;
        seek4 = spSeek4;
        seek5 = spSeek5;
        bassVal = spBass;
        virtVal = spVirt;
        isSwitched = isChecked;
        // Gives each side toggle button the same rounded background. The click handlers repaint it
        // with another color to mark on and off.
        new MainActivity().setRoundedView(expandLeft, 50f, 0x9F000000); // round ui
        new MainActivity().setRoundedView(rotate, 50f, 0x9F000000);
        new MainActivity().setRoundedView(repeat, 50f, 0x9F000000);
        new MainActivity().setRoundedView(transform, 50f, 0x9F000000);
        new MainActivity().setRoundedView(bgPlay, 50f, 0x9F000000);
        new MainActivity().setRoundedView(hide, 50f, 0x9F000000);
        new MainActivity().setRoundedView(speed, 50f, 0x9F000000);
        new MainActivity().setRoundedView(nightImg, 50f, 0x9F000000);
        new MainActivity().setRoundedView(abImg, 50f, 0x9F000000);
        // Loads an interstitial early so the back button, onBackPressed and the end of playback
        // can show it if it is ready.
        setInterstitialAd(); // set ad
        // Every touch on the overlay goes to onTouch, which returns true so this view receives the
        // whole gesture.
        touchView.setOnTouchListener(this);
        // exo player
        factory = new DefaultExtractorsFactory(); // extractors factory
        // The data source and extractor factories are built once and shared by every media source
        // that the three entry paths and createMp create.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
            Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(); // bandwidth meter for url
        AdaptiveTrackSelection.Factory selector = new AdaptiveTrackSelection.Factory(bandwidthMeter); // track selector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(selector); // track selector
        // One player for the activity's lifetime; createMp and init prepare new sources on this
        // same instance.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector); // exo player

        // Restores the saved speed; for example, a stored 150 gives a 1.5x rate and the label
        // "1.5X".
        final PlaybackParameters param = new PlaybackParameters(speedInt / 100f); // speed
        exoPlayer.setPlaybackParameters(param); // speed
        speed.setText(String.format(Locale.ENGLISH, "%.01fX", speedInt / 100.0));
        isVideoStream = getIntent().getBooleanExtra("stream", false);
        String gettingAction = getIntent().getAction();
        // ACTION_VIEW marks a video opened from another app; that path has no list, so the list
        // button does nothing for it.
        isThirdPartyIntent = Intent.ACTION_VIEW.equals(gettingAction);
        if (isThirdPartyIntent){ // if open third party intent
            // Alpha 100 of 255 dims previous, next and the list button, because a single video has
            // nothing to step to.
            previous.setAlpha(100);
            next.setAlpha(100);
            myListImageView.setAlpha(100);
            initThirdPartyIntent(dataSourceFactory, factory);

        } else if (isVideoStream){ // if play from url
            previous.setAlpha(100);
            next.setAlpha(100);
            myListImageView.setAlpha(100);
            initURL();
        } else {// if play from app
            previous.setAlpha(255);
            next.setAlpha(255);
            myListImageView.setAlpha(255);
            initMedia();
        }

    }

    /**
     * Runs for the first video and again after every switch. It probes the media with a
     * MediaPlayer to choose the orientation and seek bar range, attaches the player and audio
     * listeners, prepares the current mediaSource, and binds every control. Callers must set path
     * and mediaSource first.
     */
    private void init(){
        hideSystemUI();
        // check next and previous button visibility
        if (currentPos == 0){
            previous.setAlpha(100);
        }
        if (currentPos + 1 == list.size()){
            next.setAlpha(100);
        }
        // Adds the path to NewDatabase's list only if it is not already there, so a replayed video
        // is not stored twice.
        final ArrayList<String> checkList = new NewDatabase(getApplicationContext()).showNewList();
        if (!checkList.contains(path)){
            new NewDatabase(this).add(path);
        }
        // The MediaPlayer only reads the video size and duration. MediaPlayer.create returns null
        // when the source cannot be opened, and the calls below then throw and fall into the catch
        // branches.
        try {
            if (isVideoStream){
                mp = MediaPlayer.create(getApplicationContext(), Uri.parse(new URL(path).toString()));
            } else {
                mp = MediaPlayer.create(getApplicationContext(), Uri.parse(path));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Wider than tall means landscape, so 1920x1080 turns landscape and 1080x1920
            // portrait; equal sides count as portrait. If the probe fails, landscape is chosen.
            if (mp.getVideoWidth() > mp.getVideoHeight()){
                isPortrait = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
            } else {
                isPortrait = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                view1.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
            }
        } catch (Exception e){
            isPortrait = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
        }

        // init runs again for every video; the listener is added only once.
        if (playerListener == null) exoPlayer.addListener(playerListener = new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason){

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections){

            }

            @Override
            public void onLoadingChanged(boolean isLoading){
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState){
                // When playback ends, the player is paused first and REPEAT_MODE decides what
                // follows.
                if (playbackState == Player.STATE_ENDED){
                    exoPlayer.setPlayWhenReady(false); // pause player
                    switch (REPEAT_MODE){
                        // Mode 0 in the foreground shows a ready interstitial, whose close handler
                        // then leaves. Otherwise it leaves at once: finish only without background
                        // play, then MainActivity (with the file path for local media) or
                        // StatusActivity.
                        case 0:
                            if (!isOnNoti){
                                if (interstitialAd.isLoaded()){
                                    interstitialAd.show();
                                } else {
                                    if (!isBgPlay){
                                        exoPlayer.release();
                                        finish();
                                    }
                                    if (!isStatus){
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        if (!isVideoStream){
                                            intent.putExtra("isFile", false);
                                            intent.putExtra("vPath", path);
                                        }
                                        startActivity(intent);
                                    } else {
                                        startActivity(new Intent(getApplicationContext(), StatusActivity.class));
                                    }
                                }

                            } else {
                                // while playing from the notification, go on to the next video
                                sendBroadcast(new Intent(ACTION_NEXT));
                            }
                            break;

                        case 1:
                            // Wraps to the start; for example, with 3 items and currentPos 2,
                            // index 3 becomes 0.
                            int index = currentPos + 1;
                            if (index >= list.size()){
                                index = 0;
                            }

                            createMp(index);
                            break;

                        case 2:
                            // Replays the item by rebuilding its source through createMp, which
                            // also saves and reads its resume time.
                            createMp(currentPos);
                            break;
                    }
                }
                // The spinner shows only during buffering and is hidden for every other state.
                if (playbackState == Player.STATE_BUFFERING){
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode){
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled){
            }

            @Override
            public void onPlayerError(ExoPlaybackException error){
                // Errors close the activity only when isNetworkConnected reports no network; while
                // connected, this listener ignores them.
                if (!isNetworkConnected()){
                    if (exoPlayer != null){
                        exoPlayer.release();
                    }

                    finish();
                    Toast.makeText(PlayActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onPositionDiscontinuity(int reason){
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters){
            }

            @Override
            public void onSeekProcessed(){
            }
        });
        // equalizer
        exoPlayer.setAudioDebugListener(new AudioRendererEventListener(){


            @Override
            public void onAudioEnabled(DecoderCounters counters){

            }

            @Override
            public void onAudioSessionId(int audioSessionId){
                try {
                    // Effects attach to the player's audio session once it is known, at priority
                    // 0. They are created on every session-id callback, after the earlier ones
                    // are released.
                    releaseEffects();
                    // Priority 0 on the session id is how the effects attach to this player's
                    // audio output.
                    equalizer = new Equalizer(0, audioSessionId);
                    virtualizer = new Virtualizer(0, audioSessionId);
                    presetReverb = new PresetReverb(0, audioSessionId);
                    bassBoost = new BassBoost(0, audioSessionId);
                    // Each effect is enabled or disabled as a whole by the saved switch;
                    // individual strengths are not applied here.
                    if (isSwitched){
                        equalizer.setEnabled(true);
                        presetReverb.setEnabled(true);
                        virtualizer.setEnabled(true);
                        bassBoost.setEnabled(true);
                    } else {
                        equalizer.setEnabled(false);
                        presetReverb.setEnabled(false);
                        virtualizer.setEnabled(false);
                        bassBoost.setEnabled(false);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Stored band values are offsets from the device's minimum level; for example,
                // with a minimum of -1500 a stored 1500 sets the band to 0.
                final short minEQ;
                if (equalizer != null) minEQ = equalizer.getBandLevelRange()[0];
                else minEQ = 0;
                // Five band values are applied by index 0 to 4, matching the five bars in the
                // equalizer dialog.
                int[] seek = new int[]{seek1, seek2, seek3, seek4, seek5};
                for (int i = 0; i < 5; i++){
                    if (equalizer != null){
                        equalizer.setBandLevel((short) i, (short) (seek[i] + minEQ));
                    }

                }
            }

            @Override
            public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs){

            }

            @Override
            public void onAudioInputFormatChanged(Format format){


            }

            @Override
            public void onAudioDisabled(DecoderCounters counters){


            }

            @Override
            public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs){


            }
        });

        // start playing
        try {
            // The seek bar is scaled in ms of the MediaPlayer duration, and the MediaPlayer is then
            // released. If the duration cannot be read, the activity closes.
            songTime.setText(new Helper().stringForTime(mp.getDuration()));
            // The seek bar range is the probed duration in ms, while the live progress comes from
            // the player's position in the polling runnable below.
            seekBar.setMax(mp.getDuration());
            mp.release();
        } catch (Exception e){
            finish();
        }
        // mediaSource must already be built by the caller; preparing replaces whatever the player
        // held before.
        exoPlayer.prepare(mediaSource);
        playerView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);

        // Seeks to the saved ms position only after the resume dialog's Resume button set
        // isResume.
        if (isResume) exoPlayer.seekTo((int) time);
        // A new polling runnable is started each time init runs, and each stops only when the
        // activity is destroyed.
        final Handler handler = new Handler();
        handler.post(new Runnable(){
            @Override
            public void run(){

                if (exoPlayer.getPlayWhenReady()){
                    play.setImageResource(R.drawable.ic_pause_black);
                } else {
                    play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
                // Setting progress here triggers the seek bar listener, which refreshes the time
                // text but does not seek, since the change is not from the user.
                seekBar.setProgress((int) exoPlayer.getCurrentPosition());
                // Poll every 500 ms to keep the play icon and seek bar in step with the player,
                // until the activity is destroyed.
                if (!isDestroyed()) handler.postDelayed(this, 500);
            }
        });

        // Stream titles come from the intent in initURL, so only file titles are taken from the
        // path's name.
        if (!isVideoStream){
            title.setText(new File(path).getName());
        }

        // option menu
        popupMenu = new PopupMenu(this, options); // popup menu
        menu = popupMenu.getMenu(); // popup menu
        popupMenu.getMenuInflater().inflate(R.menu.menu_play, popupMenu.getMenu());
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener(){
            @Override
            public void onDismiss(PopupMenu menu){
                hideSystemUI();
            }
        });

        // Each time the menu opens, its check marks are synced from the current flags, since the
        // side buttons can change them while it is closed.
        options.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                if (isBgPlay){
                    popupMenu.getMenu().findItem(R.id.bgPlay).setChecked(true);
                } else {
                    popupMenu.getMenu().findItem(R.id.bgPlay).setChecked(false);
                }

                if (isShowVideo){
                    popupMenu.getMenu().findItem(R.id.hide).setChecked(false);
                } else {
                    popupMenu.getMenu().findItem(R.id.hide).setChecked(true);
                }
                if (isNightMode){
                    popupMenu.getMenu().findItem(R.id.nightMode).setChecked(true);
                } else {
                    popupMenu.getMenu().findItem(R.id.nightMode).setChecked(false);
                }

                // Most items trigger the matching side button's click handler, so each toggle's
                // state and look are handled in one place.
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item){
                        switch (item.getItemId()){
                            case R.id.ab:
                                abImg.callOnClick();
                                return true;
                            case R.id.bgPlay:
                                bgPlay.callOnClick();
                                return true;
                            case R.id.color:
                                setEyeProtect();
                                return true;

                            case R.id.equalizer:
                                showEqualizer();
                                return true;
                            case R.id.hide:
                                hide.callOnClick();
                                return true;
                            case R.id.list:
                                myListImageView.callOnClick();
                                return true;
                            case R.id.lock:
                                lock.callOnClick();
                                return true;
                            case R.id.nightMode:
                                nightImg.callOnClick();
                                return true;

                            case R.id.speed:
                                setVideoSpeedDialog();
                                return true;

                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });

        // listeners
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (interstitialAd.isLoaded()){
                    interstitialAd.show();
                    return;
                } else {
                    if (!isBgPlay){
                        exoPlayer.release();
                        finish();
                    }
                    if (!isStatus){
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        if (!isVideoStream){
                            intent.putExtra("isFile", false);
                            intent.putExtra("vPath", path);
                        }
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(getApplicationContext(), StatusActivity.class));
                    }
                }

            }
        });

        // Rotates the arrow 180 degrees in 200 ms and shows the eight side buttons; a second click
        // rotates it back and hides them. onTouch also collapses them when it hides the controls.
        expandLeft.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                ObjectAnimator objectAnimator = new ObjectAnimator();
                objectAnimator.setTarget(expandLeft);
                objectAnimator.setPropertyName("rotation");
                objectAnimator.setDuration(200);
                if (!isExpandLeftShowing){
                    objectAnimator.setFloatValues(180f);
                    objectAnimator.start();
                    isExpandLeftShowing = true;
                    rotate.setVisibility(View.VISIBLE);
                    repeat.setVisibility(View.VISIBLE);
                    speed.setVisibility(View.VISIBLE);
                    nightImg.setVisibility(View.VISIBLE);
                    abImg.setVisibility(View.VISIBLE);
                    transform.setVisibility(View.VISIBLE);
                    bgPlay.setVisibility(View.VISIBLE);
                    hide.setVisibility(View.VISIBLE);
                } else {
                    objectAnimator.setFloatValues(0f);
                    objectAnimator.start();
                    isExpandLeftShowing = false;
                    repeat.setVisibility(View.GONE);
                    bgPlay.setVisibility(View.GONE);
                    speed.setVisibility(View.GONE);
                    rotate.setVisibility(View.GONE);
                    nightImg.setVisibility(View.GONE);
                    abImg.setVisibility(View.GONE);
                    transform.setVisibility(View.GONE);
                    hide.setVisibility(View.GONE);
                }

            }
        });

        repeat.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Cycles 0, 1, 2 and back to 0, updating the icon and the button's background for
                // each mode.
                switch (REPEAT_MODE){
                    case 0:
                        isLooping = false;
                        REPEAT_MODE = 1;
                        repeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                        new MainActivity().setRoundedView(repeat, 50f, 0x7F2196F3);
                        break;
                    case 1:
                        isLooping = true;
                        REPEAT_MODE = 2;
                        repeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                        new MainActivity().setRoundedView(repeat, 50f, 0x9F2196F3);
                        break;
                    case 2:
                        isLooping = false;
                        REPEAT_MODE = 0;
                        repeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                        new MainActivity().setRoundedView(repeat, 50f, 0x9F000000);
                        break;
                }

            }
        });

        rotate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                setOrientation();
            }
        });

        // isBgPlay decides in onPause whether playback continues with a notification, and in the
        // exit paths whether the activity finishes.
        bgPlay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (!isBgPlay){
                    isBgPlay = true;
                    popupMenu.getMenu().findItem(R.id.bgPlay).setChecked(true);
                    new MainActivity().setRoundedView(bgPlay, 50f, 0x9F2196F3);
                } else {
                    isBgPlay = false;
                    popupMenu.getMenu().findItem(R.id.bgPlay).setChecked(false);
                    new MainActivity().setRoundedView(bgPlay, 50f, 0x9F000000);
                }
            }
        });

        transform.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                setTransformation();
            }
        });

        hide.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showVideo();
            }
        });

        speed.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                setVideoSpeedDialog();
            }
        });



        // Night mode lays a dark overlay on the view nm and marks the button and the menu item.
        nightImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (isNightMode){
                    isNightMode = false;
                    nightImg.setBackgroundColor(Color.TRANSPARENT);
                    findViewById(R.id.nm).setBackgroundColor(Color.TRANSPARENT);
                    popupMenu.getMenu().findItem(R.id.nightMode).setChecked(false);
                    new MainActivity().setRoundedView(nightImg, 50f, 0x9F000000);
                } else {
                    isNightMode = true;
                    nightImg.setBackgroundColor(0x9F2970FF);
                    findViewById(R.id.nm).setBackgroundColor(0x5F000000);
                    new MainActivity().setRoundedView(nightImg, 50f, 0x9F2970FF);
                    popupMenu.getMenu().findItem(R.id.nightMode).setChecked(true);
                }
            }
        });

        // Re-binds the A-B panel's listeners, then shows or hides the panel.
        abImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                setAbRepeatDialog();
                if (abLayout.getVisibility() == View.GONE){
                    abLayout.setVisibility(View.VISIBLE);
                } else {
                    abLayout.setVisibility(View.GONE);
                }
            }
        });

        // Any progress change refreshes the time text, but only user drags seek, so the 500 ms
        // polling does not cause seeks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                currentTime.setText(new Helper().stringForTime(i));
                if (b){
                    exoPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        // Locking hides both control bars. onTouch then only toggles the locked icon and skips all
        // gestures until that icon is tapped.
        lock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                isLocked = true;
                hideSystemUI();
                topLayout.setVisibility(View.GONE);
                includeMC.setVisibility(View.GONE);
                locked.setVisibility(View.VISIBLE);
            }
        });

        locked.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                isLocked = false;
                topLayout.setVisibility(View.VISIBLE);
                includeMC.setVisibility(View.VISIBLE);
                locked.setVisibility(View.GONE);
            }
        });

        previous.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // At the first item nothing happens; the dimmed button is only a visual hint.
                if (currentPos != 0){
                    createMp(currentPos - 1);
                }
            }
        });

        play.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                setPlay();
            }
        });

        next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Next is ignored at the last item, and with an empty list this test fails at
                // once.
                if (currentPos + 1 < list.size()){
                    createMp(currentPos + 1);
                }
            }
        });

        myListImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The list sheet is available only for media opened from the app's own lists.
                if (!isThirdPartyIntent && !isVideoStream){
                    setShowList();
                }
            }
        });
    }

    /**
     * Builds the list from search, status or the file's folder, finds the current index, reads the
     * saved resume time and refreshes the saved record. It then builds the source and either
     * offers to resume or starts at once.
     */
    private void initMedia(){
        int sort = getIntent().getIntExtra("sort", 0);
        path = getIntent().getStringExtra("path");
        // Search uses the list Helper fills with mode 0 and status uses the status list; only when
        // neither flag is set is the folder of path used with the "sort" extra.
        if (isFromSearch) new Helper().setVideosList(this, 0, list);
        if (isStatus) new Helper().getStatusList(getApplicationContext(), list);
        if (!isFromSearch && !isStatus){
            if (path != null){
                parent = new File(path).getParent();
            }
            new Helper().setVideosListWithPath(this, parent, sort, list);
        }

        // The last item whose path equals path wins; with no match currentPos stays 0.
        for (int i = 0; i < list.size(); i++){
            if (list.get(i).path.equals(path)){
                currentPos = i;
            }
        }
        dbList.clear();

        db = new lwtDatabase(this);

        dbList = db.showList(); // set list

        // Status videos never read or write resume records.
        if (!isStatus){
            // get time
            for (int i = 0; i < dbList.size(); i++){
                if (dbList.get(i).path.equals(path)){
                    time = db.getDuration(path);
                }
            }

            // Deletes the old record for the current item; a new one is added only if the position
            // window below is met.
            for (int i = 0; i < dbList.size(); i++){
                if (dbList.get(i).path.equals(list.get(currentPos).path)){
                    db.deleteRecord(list.get(currentPos).path);
                }
            }

            // Positions are saved only strictly between 1 s from the start and 1 s before the end,
            // the same window used by createMp and onPause.
            if (seekBar.getProgress() > 1000 && seekBar.getProgress() < exoPlayer.getDuration() - 1000){
                // update time
                db.add(list.get(currentPos).path, String.valueOf(seekBar.getProgress()));
            }
        }

        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(factory).createMediaSource(Uri.parse(path));

        // A saved position of 1000 ms or more, with the setting on, opens the resume dialog; for
        // example, 999 ms starts from the beginning.
        if (time >= 1000 && isSettingsResume){
            showDurationDialog();
        } else {
            init();
        }
    }

    /**
     * The "url" and "title" extras give the source and title. The list stays empty, so repeat and
     * createMp just restart this stream.
     */
    private void initURL(){
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(factory).createMediaSource(Uri.parse(url));
        this.title.setText(title);
        path = url;
        init();
    }

    /**
     * Reads the _data column for the URI. It returns "" when the query gives no cursor, and the
     * URI's own string when the lookup throws, such as for a missing column or an empty cursor.
     */
    private String getFilePathFromUri(Uri uri){
        Cursor cursor = null;
        String path = uri.toString();
        try {
            final String column = MediaStore.Video.Media.DATA; // "_data"
            String[] projection = {column};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null){
                return "";
            }
            int columnIndex = cursor.getColumnIndexOrThrow(column);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
            if (cursor != null) cursor.close();
        }
        return path;
    }

    /**
     * content: URIs go through getFilePathFromUri, file: URIs give their decoded path, and any
     * other scheme or a missing URI shows a toast and finishes the task.
     */
    private void initThirdPartyIntent(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory factory){
        Uri uri = getIntent().getData();
        String path = null;
        if(uri != null){
            // content: URIs are resolved to a file path through the _data column. file: URIs give
            // their decoded path. Other schemes end the task.
            if (uri.toString().startsWith("content:/")){
                path = getFilePathFromUri(uri);
            } else if (uri.toString().startsWith("file:/")){
                path = uri.getPath();
            } else {
                Toast.makeText(this, "can't play video", Toast.LENGTH_SHORT).show();
                finishAffinity();
            }
        } else {
            Toast.makeText(this, "can't play video", Toast.LENGTH_SHORT).show();
            finishAffinity();
        }
        if (path != null){
            title.setText(new File(path).getName());
        } else {
            // With no resolved path, the concatenation turns null into the text "null" for the
            // title.
            title.setText(path + "");
        }
        this.path = path;
        // The source is built from the original URI, not the resolved path, so content URIs are
        // read through the content resolver.
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(factory).createMediaSource(uri);
        init();
    }

    /**
     * Switches playback to list[position]. It saves the outgoing item's position, updates the
     * index and button alphas, builds the new source, reads its resume time, and then either shows
     * the resume dialog or calls init.
     */
    private void createMp(int position){
        // A video with no list (from a URL or another app) has only itself to play: it starts
        // again.
        if (list.isEmpty()){
            exoPlayer.seekTo(0);
            exoPlayer.setPlayWhenReady(true);
            return;
        }

        // unregister receiver
        try {
            unregisterReceiver(new VideoReceiver());
        } catch (Exception e){
            e.printStackTrace();
        }

        // set time to db
        try {
            // The outgoing item's record is written before currentPos changes, using the same 1 s
            // window as initMedia.
            if (!isStatus){
                db.deleteRecord(list.get(currentPos).path);

                if (seekBar.getProgress() > 1000 && seekBar.getProgress() < exoPlayer.getDuration() - 1000){
                    db.add(list.get(currentPos).path, String.valueOf(seekBar.getProgress()));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Pauses the outgoing video while the dialog or init prepares the next one.
        exoPlayer.setPlayWhenReady(false);
        time = 0;
        currentPos = position;


        // Unlike init, both alphas are set in each case here, so moving away from an end restores
        // the dimmed button.
        if (currentPos == 0){
            previous.setAlpha(100);
        } else {
            previous.setAlpha(255);

        }
        if (currentPos + 1 == list.size()){
            next.setAlpha(100);
        } else {
            next.setAlpha(255);

        }
        path = list.get(currentPos).path;
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(factory).createMediaSource(Uri.parse(path));
        title.setText(list.get(currentPos).name);
        // get time
        if (!isStatus){
            // Reads the new item's saved position; status items keep time at 0.
            time = db.getDuration(list.get(currentPos).path);
        }
        final ArrayList<String> checkList = new NewDatabase(getApplicationContext()).showNewList();
        if (!checkList.contains(path)){
            new NewDatabase(this).add(path);
        }
        // While the notification is driving playback no dialog is shown, since the activity is not
        // visible; the next item starts from 0.
        if (!isOnNoti){
            if (time >= 1000 && isSettingsResume){
                showDurationDialog();
            } else {
                init();
            }
        } else {
            time = 0;
            init();
        }

    }

    /**
     * Immersive fullscreen flags; called again after menus, dialogs and sheets close, since they
     * can bring the system bars back.
     */
    private void hideSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * The title comes from list[currentPos], so this is reached only from initMedia and createMp,
     * where the list has items. It cannot be cancelled, so one of its two buttons always runs
     * init.
     */
    private void showDurationDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PlayerAlertTheme);
        builder.setTitle(list.get(currentPos).name);
        builder.setMessage("Last watched time " + new Helper().stringForTime((int) time) + ".");
        builder.setPositiveButton("Resume", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                isResume = true;
                init();
            }
        });
        builder.setNegativeButton("Start Over", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                isResume = false;
                init();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Flips between sensor landscape and sensor portrait; view1 and view2 show only in landscape.
     */
    private void setOrientation(){
        if (isPortrait){
            isPortrait = false;
            view1.setVisibility(View.VISIBLE);
            view2.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            isPortrait = true;
            view1.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Resets any surface rotation, then toggles between filling the view (cropping or stretching)
     * and fitting the whole frame inside it.
     */
    private void setTransformation(){
        playerView.getVideoSurfaceView().setRotation(0);
        if (!isTransform){
            isTransform = true;
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            new MainActivity().setRoundedView(transform, 50f, 0x9F2196F3);
        } else {
            isTransform = false;
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            new MainActivity().setRoundedView(transform, 50f, 0x9F000000);
        }
    }

    /**
     * Uses the menu field set in init, so it is reached only after init has built the popup menu.
     */
    private void showVideo(){
        if (isShowVideo){
            isShowVideo = false;
            playerView.setAlpha(0f);
            menu.findItem(R.id.hide).setChecked(true);
            new MainActivity().setRoundedView(hide, 50f, 0x9F2196F3);
        } else {
            isShowVideo = true;
            playerView.setAlpha(1f);
            menu.findItem(R.id.hide).setChecked(false);
            new MainActivity().setRoundedView(hide, 50f, 0x9F000000);
        }
    }

    /**
     * The A-B controls live in the activity layout. Each open re-binds close, A and B, and later
     * bindings replace earlier ones.
     */
    private void setAbRepeatDialog(){
        final ImageView close = findViewById(R.id.close);
        final Button a = findViewById(R.id.Abtn);
        final Button b = findViewById(R.id.Bbtn);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                abLayout.setVisibility(View.GONE);
                // The A-B button shows the active color only when both points are set at close.
                if (isAchecked && isBchecked){
                    abImg.setBackgroundColor(0x9F2970FF);
                    new MainActivity().setRoundedView(abImg, 50f, 0x9F2970FF);
                } else {
                    abImg.setBackgroundColor(0x9F000000);
                    new MainActivity().setRoundedView(abImg, 50f, 0x9F000000);
                }
            }
        });
        a.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The first tap stores the current progress in ms as A; a second tap clears A and
                // restores the label.
                if (!isAchecked){
                    A = seekBar.getProgress();
                    isAchecked = true;
                    a.setText(new Helper().stringForTime(A));
                    a.setTextColor(0xFF2970FF);
                } else {
                    isAchecked = false;
                    A = 0;
                    a.setText(getString(R.string.a));
                    a.setTextColor(Color.BLACK);
                }
            }
        });

        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (!isBchecked){
                    B = seekBar.getProgress();
                    // B must be later than A; for example, with A at 30000, B at 45000 starts the
                    // loop, while B at 20000 is rejected with a toast.
                    if (A < B){
                        isBchecked = true;
                        b.setText(new Helper().stringForTime(B));
                        b.setTextColor(0xFF2970FF);
                        final Handler mahHandler = new Handler();
                        mahHandler.post(new Runnable(){
                            @Override
                            public void run(){
                                // The A-B loop checks every 500 ms and jumps back to A once past
                                // B. It stops rescheduling when either point is cleared or the
                                // activity is destroyed.
                                if (exoPlayer.getCurrentPosition() > B){
                                    exoPlayer.seekTo(A);
                                }
                                if (isAchecked && isBchecked && !isDestroyed()){
                                    mahHandler.postDelayed(this, 500);
                                } else {
                                    a.setText(getString(R.string.a));
                                    b.setText(getString(R.string.b));
                                }
                            }
                        });
                    } else {
                        Toast.makeText(PlayActivity.this, "A should not be greater than B", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    isBchecked = false;
                    B = 0;
                    b.setTextColor(Color.BLACK);
                    b.setText(getString(R.string.b));
                }
            }
        });
    }

    /**
     * The preset color swatches set eyeRed, eyeGreen and eyeBlue and preview them with eyeAlpha.
     * Done paints the overlay ll. These fields outlive the dialog, so reopening it keeps the last
     * alpha.
     */
    private void setEyeProtect(){
        Dialog dialog = new Dialog(this, R.style.PlayerDialogTheme);
        dialog.setContentView(R.layout.eye_protect_dialog);
        final LinearLayout black, blue, green, red, yellow, pink;
        final ImageView blackImg, blueImg, greenImg, redImg, yellowImg, pinkImg;
        final SeekBar seekBar;
        final Button customBtn;
        final LinearLayout progressImg;
        final TextView cancel, done;
        black = dialog.findViewById(R.id.black);
        blackImg = dialog.findViewById(R.id.blackImage);
        blue = dialog.findViewById(R.id.blue);
        blueImg = dialog.findViewById(R.id.blueImage);
        green = dialog.findViewById(R.id.green);
        greenImg = dialog.findViewById(R.id.greenImage);
        red = dialog.findViewById(R.id.red);
        redImg = dialog.findViewById(R.id.redImage);
        yellow = dialog.findViewById(R.id.yellow);
        yellowImg = dialog.findViewById(R.id.yellowImage);
        pink = dialog.findViewById(R.id.pink);
        pinkImg = dialog.findViewById(R.id.pinkImage);
        seekBar = dialog.findViewById(R.id.seekbar);
        progressImg = dialog.findViewById(R.id.progressImg);
        customBtn = dialog.findViewById(R.id.customBtn);
        cancel = dialog.findViewById(R.id.cancel);
        done = dialog.findViewById(R.id.done);

        // Each swatch shows only its own check mark, stores its color and previews it at the
        // current alpha.
        black.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.VISIBLE);
                blueImg.setVisibility(View.GONE);
                greenImg.setVisibility(View.GONE);
                redImg.setVisibility(View.GONE);
                yellowImg.setVisibility(View.GONE);
                pinkImg.setVisibility(View.GONE);
                eyeRed[0] = 26;
                eyeGreen[0] = 24;
                eyeBlue[0] = 243;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));
            }
        });

        blue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.GONE);
                blueImg.setVisibility(View.VISIBLE);
                greenImg.setVisibility(View.GONE);
                redImg.setVisibility(View.GONE);
                yellowImg.setVisibility(View.GONE);
                pinkImg.setVisibility(View.GONE);
                eyeRed[0] = 21;
                eyeGreen[0] = 96;
                eyeBlue[0] = 153;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));


            }
        });

        green.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.GONE);
                blueImg.setVisibility(View.GONE);
                greenImg.setVisibility(View.VISIBLE);
                redImg.setVisibility(View.GONE);
                yellowImg.setVisibility(View.GONE);
                pinkImg.setVisibility(View.GONE);
                eyeRed[0] = 76;
                eyeGreen[0] = 175;
                eyeBlue[0] = 80;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));
            }
        });

        red.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.GONE);
                blueImg.setVisibility(View.GONE);
                greenImg.setVisibility(View.GONE);
                redImg.setVisibility(View.VISIBLE);
                yellowImg.setVisibility(View.GONE);
                pinkImg.setVisibility(View.GONE);
                eyeRed[0] = 243;
                eyeGreen[0] = 52;
                eyeBlue[0] = 70;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));

            }
        });

        yellow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.GONE);
                blueImg.setVisibility(View.GONE);
                greenImg.setVisibility(View.GONE);
                redImg.setVisibility(View.GONE);
                yellowImg.setVisibility(View.VISIBLE);
                pinkImg.setVisibility(View.GONE);
                eyeRed[0] = 255;
                eyeGreen[0] = 235;
                eyeBlue[0] = 59;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));

            }
        });

        pink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                blackImg.setVisibility(View.GONE);
                blueImg.setVisibility(View.GONE);
                greenImg.setVisibility(View.GONE);
                redImg.setVisibility(View.GONE);
                yellowImg.setVisibility(View.GONE);
                pinkImg.setVisibility(View.VISIBLE);
                eyeRed[0] = 236;
                eyeGreen[0] = 64;
                eyeBlue[0] = 122;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));
            }
        });

        // Alpha runs 0..255, matching Color.argb's range.
        seekBar.setMax(255);
        seekBar.setProgress(eyeAlpha[0]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                eyeAlpha[0] = i;
                progressImg.setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        // The custom button opens colorPicker, which keeps its own alpha and RGB fields apart from
        // the eye* ones.
        customBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                colorPicker();
            }
        });

        done.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                findViewById(R.id.ll).setBackgroundColor(Color.argb(eyeAlpha[0], eyeRed[0], eyeGreen[0], eyeBlue[0]));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                // setProgress(0) fires the listener above, so cancel also sets eyeAlpha to 0 when
                // it was not 0 already; the overlay itself stays as it was until done is pressed.
                seekBar.setProgress(0);
            }
        });

        dialog.show();
    }

    /**
     * Eye-protect color state, starting as opaque black.
     */
    final int[] eyeAlpha = {255}, eyeRed = {0}, eyeGreen = {0}, eyeBlue = {0};

    /**
     * Bar progress p gives speed (p + 50) / 100, so 0..250 covers 0.5x to 3.0x; for example, p 100
     * gives 1.5x. Moving the bar applies the speed at once, and dismissing saves it.
     */
    private void setVideoSpeedDialog(){
        Dialog dialog = new Dialog(this, R.style.PlayerDialogTheme);
        dialog.setContentView(R.layout.speed_dialog_layout);
        final TextView speedText, cancel;
        final SeekBar seekBar;
        final LinearLayout inc, dec;
        speedText = dialog.findViewById(R.id.speedText);
        seekBar = dialog.findViewById(R.id.speedbar);
        cancel = dialog.findViewById(R.id.cancel);
        inc = dialog.findViewById(R.id.inc);
        dec = dialog.findViewById(R.id.dec);
        seekBar.setMax(250);
        // A one-element array so the listeners can update it.
        int[] progress = {speedInt - 50};
        speedText.setText(speed.getText().toString());
        seekBar.setProgress(speedInt - 50);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                speedText.setText(String.format(Locale.ENGLISH, "%.01fX", (i + 50) / 100.0));
                progress[0] = i + 50;
                final PlaybackParameters param = new PlaybackParameters((i + 50f) / 100);
                exoPlayer.setPlaybackParameters(param);
                speed.setText(String.format(Locale.ENGLISH, "%.01fX", (i + 50) / 100.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        dec.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Each tap moves the bar by 10, which is 0.1x. Below 0 the bar stays and only the
                // label shows the minimum text; for example, from 5 the result -5 is clamped and
                // the bar stays at 5.
                progress[0] = seekBar.getProgress() - 10;
                if (progress[0] < 0){
                    progress[0] = 0;
                    speedText.setText(getString(R.string.min_speed));
                } else {
                    seekBar.setProgress(progress[0]);

                }
            }
        });

        inc.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // At 250 or more the bar is pinned at 250 (3.0x) and the label shows the maximum
                // text.
                progress[0] = seekBar.getProgress() + 10;
                if (progress[0] >= 250){
                    progress[0] = 250;
                    speedText.setText(getString(R.string.max_speed));
                    seekBar.setProgress(250);
                } else {
                    seekBar.setProgress(progress[0]);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();

            }
        });

        // Any dismissal, including cancel, saves the bar's speed to "speed" and applies it, so
        // cancel does not undo a change.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                hideSystemUI();
                speedInt = seekBar.getProgress() + 50;
                sp.edit().putInt("speed", seekBar.getProgress() + 50).apply();
                final PlaybackParameters param = new PlaybackParameters((seekBar.getProgress() + 50) / 100f);
                exoPlayer.setPlaybackParameters(param);
                speed.setText(String.format(Locale.ENGLISH, "%.01fX", (seekBar.getProgress() + 50) / 100.0));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the equalizer dialog from the live effects and the cached settings. Band bars run
     * 0..(max - min) of the device range, and bass and virtualizer bars run 0..1000. Changes go to
     * the effects at once but are saved only on dismiss.
     */
    private void showEqualizer(){
        final Dialog dialog = new Dialog(this, R.style.PlayerDialogTheme);
        dialog.setContentView(R.layout.equalizer);

        final ImageView close;
        final Switch onOffSwitch;
        final Spinner presetSpinner, reverb;
        final SeekBar seekbar1, seekBar2, seekBar3, seekBar4, seekBar5, bassSeek, vertSeek;
        final TextView textView1, textView2, textView3, textView4, textView5;

        close = dialog.findViewById(R.id.close);
        onOffSwitch = dialog.findViewById(R.id.switch1);
        presetSpinner = dialog.findViewById(R.id.preset);
        reverb = dialog.findViewById(R.id.reverb);
        seekbar1 = dialog.findViewById(R.id.seekbar1);
        seekBar2 = dialog.findViewById(R.id.seekbar2);
        seekBar3 = dialog.findViewById(R.id.seekbar3);
        seekBar4 = dialog.findViewById(R.id.seekbar4);
        seekBar5 = dialog.findViewById(R.id.seekbar5);
        bassSeek = dialog.findViewById(R.id.bassSeek);
        vertSeek = dialog.findViewById(R.id.vertSeek);
        textView1 = dialog.findViewById(R.id.textView1);
        textView2 = dialog.findViewById(R.id.textView2);
        textView3 = dialog.findViewById(R.id.textView3);
        textView4 = dialog.findViewById(R.id.textView4);
        textView5 = dialog.findViewById(R.id.textView5);
        final short minEQ;
        final short maxEQ;
        // Without an equalizer both limits are 0, so the band bars get a maximum of 0.
        if (equalizer != null){
            minEQ = equalizer.getBandLevelRange()[0];
            maxEQ = equalizer.getBandLevelRange()[1];
        } else {
            minEQ = 0;
            maxEQ = 0;
        }
        ArrayList<String> preset;
        final String[] reverbOption = {"None", "Small Room", "Medium Room", "Large Room", "Medium Hall", "Large Hall", "Plate"};

        // Reapplies the switch state to all four effects, which may have been rebuilt since it was
        // last set.
        try {
            if (equalizer != null){
                if (isSwitched){
                    equalizer.setEnabled(true);
                    presetReverb.setEnabled(true);
                    virtualizer.setEnabled(true);
                    bassBoost.setEnabled(true);
                } else {
                    equalizer.setEnabled(false);
                    presetReverb.setEnabled(false);
                    virtualizer.setEnabled(false);
                    bassBoost.setEnabled(false);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        if (isSwitched){
            onOffSwitch.setText(getString(R.string.on));
            onOffSwitch.setChecked(true);
            presetSpinner.setEnabled(true);
            reverb.setEnabled(true);
            seekbar1.setEnabled(true);
            seekBar2.setEnabled(true);
            seekBar3.setEnabled(true);
            seekBar4.setEnabled(true);
            seekBar5.setEnabled(true);
            bassSeek.setEnabled(true);
            vertSeek.setEnabled(true);
        } else {
            onOffSwitch.setText(getString(R.string.off));
            onOffSwitch.setChecked(false);
            presetSpinner.setEnabled(false);
            reverb.setEnabled(false);
            seekbar1.setEnabled(false);
            seekBar2.setEnabled(false);
            seekBar3.setEnabled(false);
            seekBar4.setEnabled(false);
            seekBar5.setEnabled(false);
            bassSeek.setEnabled(false);
            vertSeek.setEnabled(false);
        }

        // 1000 is the top strength BassBoost and Virtualizer accept, so bar progress maps straight
        // to strength.
        bassSeek.setMax(1000);
        vertSeek.setMax(1000);
        seekbar1.setMax(maxEQ - minEQ);
        seekBar2.setMax(maxEQ - minEQ);
        seekBar3.setMax(maxEQ - minEQ);
        seekBar4.setMax(maxEQ - minEQ);
        seekBar5.setMax(maxEQ - minEQ);
        if (equalizer != null){
            // getCenterFreq returns milliHertz, so dividing by 1000 gives the Hz shown under each
            // bar.
            textView1.setText(String.format(Locale.ENGLISH, "%dHz", equalizer.getCenterFreq((short) 0) / 1000));
            textView2.setText(String.format(Locale.ENGLISH, "%dHz", equalizer.getCenterFreq((short) 1) / 1000));
            textView3.setText(String.format(Locale.ENGLISH, "%dHz", equalizer.getCenterFreq((short) 2) / 1000));
            textView4.setText(String.format(Locale.ENGLISH, "%dHz", equalizer.getCenterFreq((short) 3) / 1000));
            textView5.setText(String.format(Locale.ENGLISH, "%dHz", equalizer.getCenterFreq((short) 4) / 1000));
        }
        seekbar1.setProgress(seek1);
        seekBar2.setProgress(seek2);
        seekBar3.setProgress(seek3);
        seekBar4.setProgress(seek4);
        seekBar5.setProgress(seek5);
        bassSeek.setProgress(bassVal);
        vertSeek.setProgress(virtVal);
        // Entry 0 is "Custom" and device presets follow from index 1, which is why a selected item
        // i maps to preset i - 1.
        preset = new ArrayList<>();
        preset.add("Custom");
        if (equalizer != null){
            for (int i = 0; i < equalizer.getNumberOfPresets(); i++){
                preset.add(equalizer.getPresetName((short) i));
            }

        } else {
            // Names shown when no equalizer exists; picking them has no effect, because the
            // listener checks for a null equalizer.
            preset.add("Normal");
            preset.add("Classical");
            preset.add("Dance");
            preset.add("Flat");
            preset.add("Folk");
            preset.add("Heavy Metal");
            preset.add("Hip Hop");
            preset.add("Jazz");
            preset.add("Pop");
            preset.add("Rock");
        }

        Drawable imgDrawable = getDrawable(R.drawable.ic_close_black_24dp);
        Objects.requireNonNull(imgDrawable).setTint(Color.LTGRAY);

        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
        close.setImageResource(R.drawable.ic_close_black_24dp);
        // The switch is handled by EqualizerCheckedListener, which passes every control to
        // onEqualizerSwitchChanged so it can enable or disable them together.
        onOffSwitch.setOnCheckedChangeListener(new EqualizerCheckedListener(this, onOffSwitch, presetSpinner, reverb, seekbar1, seekBar2, seekBar3, seekBar4, seekBar5, bassSeek, vertSeek));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, preset);
        presetSpinner.setAdapter(adapter);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, reverbOption);

        reverb.setAdapter(arrayAdapter);

        presetSpinner.setSelection(presetPos);
        reverb.setSelection(reverbPos);

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l){
                if (equalizer != null){
                    // Applying a preset moves the bars to its band levels. Those setProgress calls
                    // are not from the user, so the bar listeners below do not reset the spinner
                    // to Custom.
                    if (i != 0){
                        equalizer.usePreset((short) (i - 1));
                        SeekBar[] seekBars = new SeekBar[]{seekbar1, seekBar2, seekBar3, seekBar4, seekBar5};
                        for (int j = 0; j < equalizer.getNumberOfBands(); j++){
                            seekBars[j].setProgress(equalizer.getBandLevel((short) j) - minEQ);
                        }

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){

            }
        });

        vertSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                if (virtualizer != null){
                    virtualizer.setStrength((short) i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        bassSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar bassSeek, int i, boolean b){
                if (bassBoost != null){
                    bassBoost.setStrength((short) i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        // reverb
        reverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l){
                if (presetReverb != null){
                    // Spinner positions follow the order of reverbOption, from none through plate.
                    switch (i){
                        case 0:
                            presetReverb.setPreset(PresetReverb.PRESET_NONE);
                            break;
                        case 1:
                            presetReverb.setPreset(PresetReverb.PRESET_SMALLROOM);
                            break;
                        case 2:
                            presetReverb.setPreset(PresetReverb.PRESET_MEDIUMROOM);
                            break;
                        case 3:
                            presetReverb.setPreset(PresetReverb.PRESET_LARGEROOM);
                            break;
                        case 4:
                            presetReverb.setPreset(PresetReverb.PRESET_MEDIUMHALL);
                            break;
                        case 5:
                            presetReverb.setPreset(PresetReverb.PRESET_LARGEHALL);
                            break;
                        case 6:
                            presetReverb.setPreset(PresetReverb.PRESET_PLATE);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        // each band bar sets its own equalizer band
        final SeekBar[] bandSeekBars = new SeekBar[]{seekbar1, seekBar2, seekBar3, seekBar4, seekBar5};
        // Each bar gets its own listener that captures its band index and the range minimum.
        for (int i = 0; i < bandSeekBars.length; i++){
            final int finalI = i;
            final short finalMinEQ = minEQ;
            bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                    try {
                        if (equalizer != null){
                            // Level is progress plus the minimum; for example, with a minimum of
                            // -1500, progress 2000 sets 500.
                            equalizer.setBandLevel((short) finalI, (short) (i + finalMinEQ));
                        }

                        // A user drag sets the preset spinner back to Custom, since the bands no
                        // longer match a preset.
                        if (b) presetSpinner.setSelection(0);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar){}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar){

                }
            });
        }
        // All equalizer settings are persisted and cached only when the dialog closes.
        // onAudioSessionId reads the cached values on the next audio session.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                hideSystemUI();
                sp.edit().putInt("preset", presetSpinner.getSelectedItemPosition()).apply();
                sp.edit().putInt("reverb", reverb.getSelectedItemPosition()).apply();
                sp.edit().putInt("seek1", seekbar1.getProgress()).apply();
                sp.edit().putInt("seek2", seekBar2.getProgress()).apply();
                sp.edit().putInt("seek3", seekBar3.getProgress()).apply();
                sp.edit().putInt("seek4", seekBar4.getProgress()).apply();
                sp.edit().putInt("seek5", seekBar5.getProgress()).apply();
                sp.edit().putInt("bass", bassSeek.getProgress()).apply();
                sp.edit().putInt("virt", vertSeek.getProgress()).apply();
                presetPos = presetSpinner.getSelectedItemPosition();
                reverbPos = reverb.getSelectedItemPosition();
                seek1 = seekbar1.getProgress();
                seek2 = seekBar2.getProgress();
                seek3 = seekBar3.getProgress();
                seek4 = seekBar4.getProgress();
                seek5 = seekBar5.getProgress();
                bassVal = bassSeek.getProgress();
                virtVal = vertSeek.getProgress();
            }
        });
        dialog.show();
    }

    // Called by EqualizerCheckedListener when the equalizer switch changes.
    void onEqualizerSwitchChanged(Switch onOffSwitch, Spinner presetSpinner, Spinner reverb, SeekBar seekbar1, SeekBar seekBar2, SeekBar seekBar3, SeekBar seekBar4, SeekBar seekBar5, SeekBar bassSeek, SeekBar vertSeek, CompoundButton buttonView, boolean isChecked){
        isSwitched = isChecked;
        sp.edit().putBoolean("isChecked", isChecked).apply();
        if (isChecked) onOffSwitch.setText(getString(R.string.on));
        else onOffSwitch.setText(getString(R.string.off));
        try {
            equalizer.setEnabled(isChecked);
            presetReverb.setEnabled(isChecked);
            virtualizer.setEnabled(isChecked);
            bassBoost.setEnabled(isChecked);
        } catch (Exception e){
            e.printStackTrace();
        }

        presetSpinner.setEnabled(isChecked);
        reverb.setEnabled(isChecked);
        seekbar1.setEnabled(isChecked);
        seekBar2.setEnabled(isChecked);
        seekBar3.setEnabled(isChecked);
        seekBar4.setEnabled(isChecked);
        seekBar5.setEnabled(isChecked);
        bassSeek.setEnabled(isChecked);
        vertSeek.setEnabled(isChecked);
    }

    /**
     * RGB sliders set an opaque swatch in colorLayout, and the alpha slider previews the
     * translucent result in progressImg. Done applies the color to the overlay ll, and cancel
     * resets the state to opaque black.
     */
    private void colorPicker(){
        Dialog dialog = new Dialog(this, R.style.PlayerDialogTheme);
        dialog.setContentView(R.layout.color_picker_dialog);
        final LinearLayout colorLayout, progressImg;
        final SeekBar seekBarR, seekBarG, seekBarB, a;
        final TextView r, g, b, cancel, done;
        colorLayout = dialog.findViewById(R.id.colorLayout);
        seekBarR = dialog.findViewById(R.id.r);
        seekBarG = dialog.findViewById(R.id.g);
        seekBarB = dialog.findViewById(R.id.b);
        a = dialog.findViewById(R.id.a);
        r = dialog.findViewById(R.id.rText);
        g = dialog.findViewById(R.id.gText);
        b = dialog.findViewById(R.id.bText);
        progressImg = dialog.findViewById(R.id.progressImg);
        cancel = dialog.findViewById(R.id.cancel);
        done = dialog.findViewById(R.id.done);
        a.setMax(255);
        seekBarB.setMax(255);
        seekBarG.setMax(255);
        seekBarR.setMax(255);

        // The sliders start from the last chosen values, since the fields outlive the dialog.
        a.setProgress(alpha[0]);

        seekBarR.setProgress(red[0]);
        seekBarG.setProgress(green[0]);
        seekBarB.setProgress(blue[0]);

        colorLayout.setBackgroundColor(Color.argb(255, red[0], green[0], blue[0]));
        progressImg.setBackgroundColor(Color.argb(alpha[0], red[0], green[0], blue[0]));

        a.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                progressImg.setBackgroundColor(Color.argb(i, red[0], green[0], blue[0]));
                alpha[0] = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });


        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                colorLayout.setBackgroundColor(Color.argb(255, i, green[0], blue[0]));
                progressImg.setBackgroundColor(Color.argb(alpha[0], i, green[0], blue[0]));
                r.setText(String.format(Locale.ENGLISH, "%d", i));
                red[0] = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b){
                colorLayout.setBackgroundColor(Color.argb(255, red[0], i, blue[0]));
                progressImg.setBackgroundColor(Color.argb(alpha[0], red[0], i, blue[0]));
                g.setText(String.format(Locale.ENGLISH, "%d", i));
                green[0] = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser){
                colorLayout.setBackgroundColor(Color.argb(255, red[0], green[0], i));
                progressImg.setBackgroundColor(Color.argb(alpha[0], red[0], green[0], i));
                b.setText(String.format(Locale.ENGLISH, "%d", i));
                blue[0] = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        done.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                findViewById(R.id.ll).setBackgroundColor(Color.argb(alpha[0], red[0], green[0], blue[0]));
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                alpha[0] = 255;
                red[0] = 0;
                green[0] = 0;
                blue[0] = 0;
                // After cancel, the swatch is cleared to alpha 0 and the preview shows opaque
                // black.
                colorLayout.setBackgroundColor(Color.argb(0, red[0], green[0], blue[0]));
                progressImg.setBackgroundColor(Color.argb(alpha[0], red[0], green[0], blue[0]));
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                hideSystemUI();
            }
        });

        dialog.show();
    }

    /**
     * Toggles playWhenReady and sets the matching icon; the polling runnable in init keeps the
     * icon in step after that.
     */
    private void setPlay(){
        if (exoPlayer.getPlayWhenReady()){
            // player pause
            exoPlayer.setPlayWhenReady(false);
            play.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else {
            exoPlayer.setPlayWhenReady(true);
            play.setImageResource(R.drawable.ic_pause_black);
        }
    }

    /**
     * Rebuilds the bottom sheet and its adapter on every call and hides the control bars while the
     * sheet is open; its dismiss listener brings them back.
     */
    private void setShowList(){
        setBsDialogList();
        adapter.notifyDataSetChanged();
        if (!ismyListShowing){
            ismyListShowing = true;
            topLayout.setVisibility(View.GONE);
            includeMC.setVisibility(View.GONE);
            bsdialog.show();
            bsdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog){
                    hideSystemUI();
                    ismyListShowing = false;
                    topLayout.setVisibility(View.VISIBLE);
                    includeMC.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The sheet shows a copy of list with ad rows inserted, so the playing list keeps no ad
     * entries. dbList is reloaded to include positions saved since the video opened.
     */
    private void setBsDialogList(){
        ArrayList<ListInfo> lst = new ArrayList<>(list);
        setAdInList(lst);
        dbList = db.showList(); // positions saved since the video was opened
        bsdialog = new BottomSheetDialog(PlayActivity.this, R.style.BottomSheetTheme);
        bsdialog.setContentView(R.layout.botomsheet_layout);
        recyclerView = bsdialog.findViewById(R.id.recyclerView2);
        layoutManager = new LinearLayoutManager(PlayActivity.this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(currentPos);
        adapter = new VideoAdapter(PlayActivity.this, lst, 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Two row types: 1 for ad placeholders (path "ad") and 2 for videos. LIST_ID below 2 selects
     * the grid layout with titles and progress bars; this screen passes 0.
     */
    class VideoAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final ArrayList<ListInfo> list;
        private final int LIST_ID;

        VideoAdapter(Context context, ArrayList<ListInfo> list, int LIST_ID){
            this.context = context;
            this.list = list;
            this.LIST_ID = LIST_ID;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){

            if (viewType == 2){
                View view;
                if (LIST_ID < 2){
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_grid_bottomsheet, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status, parent, false);
                }
                return new MyHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unified_adview_play, parent, false);

            return new UnifiedHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position){
            if (getItemViewType(position) == 2){
                MyHolder myHolder = (MyHolder) holder;
                Glide.with(context).load(list.get(position).path).into(myHolder.imageView);
                if (LIST_ID < 2){
                    myHolder.titleView.setText(list.get(position).name);
                    int length = 0;
                    // Uses the length from the last saved record whose path matches this row.
                    for (int i = 0; i < dbList.size(); i++){
                        if (dbList.get(i).path.equals(list.get(position).path)){
                            length = dbList.get(i).length;
                        }
                    }
                    // The bar's maximum is the item's length, and its progress is a ms position,
                    // so both must be in ms for the bar to fill correctly.
                    myHolder.progressBar.setMax(list.get(position).length);
                    if (length > 0){
                        // The playing item, told by its path since sheet positions include ad rows,
                        // shows live progress from the seek bar. Others show the saved resume time.
                        if (!list.get(position).path.equals(PlayActivity.this.list.get(currentPos).path)){
                            myHolder.progressBar.setProgress(length);
                        } else {
                            myHolder.progressBar.setProgress(seekBar.getProgress());
                        }

                        myHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        myHolder.progressBar.setVisibility(View.GONE);
                    }
                }

                if (LIST_ID == 2) myHolder.delete.setVisibility(View.GONE);
                new MainActivity().setRoundedView(myHolder.textView, 5F, Color.BLACK);
                myHolder.textView.setText(new Helper().stringForTime(list.get(position).length));
                myHolder.linearLayout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        // Sheet rows include ads, so the row is matched back to its index in the
                        // activity's list by path before createMp.
                        for (int i = 0; i < PlayActivity.this.list.size(); i++){
                            if (list.get(position).path.equals(PlayActivity.this.list.get(i).path)){
                                createMp(i);
                            }
                        }
                        bsdialog.dismiss();
                    }
                });
            } else { // else set adview
                // Each bind loads a fresh native ad into the row; the row is shown on load and
                // hidden on failure.
                final UnifiedNativeAdView adView = ((UnifiedHolder) holder).adView;
                AdLoader.Builder adLoader = new AdLoader.Builder(context, getString(R.string.native_ad_id))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener(){
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd){
                            setupUnifiedAdView(unifiedNativeAd, adView);
                        }
                    }).withAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded(){
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int i){
                            super.onAdFailedToLoad(i);
                            adView.setVisibility(View.GONE);
                        }
                    });
                AdLoader ad = adLoader.build();
                ad.loadAd(new AdRequest.Builder().build());
            }
        }

        @Override
        public int getItemViewType(int position){
            // Rows whose path is "ad" are the placeholders added by setAdInList.
            if (list.get(position).path.equals("ad")) return 1;
            return 2;
        }

        @Override
        public int getItemCount(){
            return list.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            final ImageView imageView;
            final TextView textView;
            TextView titleView;
            final LinearLayout linearLayout;
            RelativeLayout imgC;
            ProgressBar progressBar;
            ImageView delete;

            /**
             * Grid layouts set the title, container and progress fields; status layouts set delete
             * instead. Fields for the other layout stay null.
             */
            MyHolder(@NonNull View view){
                super(view);
                if (LIST_ID < 2){
                    imageView = view.findViewById(R.id.video_thumb1);
                    textView = view.findViewById(R.id.songDuration1);
                    titleView = view.findViewById(R.id.textView1);
                    linearLayout = view.findViewById(R.id.linearLayout);
                    imgC = view.findViewById(R.id.imgContain);
                    progressBar = view.findViewById(R.id.pb);
                } else {
                    imageView = view.findViewById(R.id.video_thumb);
                    textView = view.findViewById(R.id.songDuration);
                    linearLayout = view.findViewById(R.id.linearLayout);
                    delete = view.findViewById(R.id.delete);
                }
            }
        }

        /**
         * Registers the asset views once per holder; setupUnifiedAdView sets them again before
         * filling them.
         */
        private class UnifiedHolder extends RecyclerView.ViewHolder {

            final UnifiedNativeAdView adView;

            UnifiedHolder(View view){
                super(view);
                adView = view.findViewById(R.id.unified);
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

    /**
     * Strips old placeholders, then inserts new ones. With more than six videos the growing list
     * gets an ad at index 6 and every sixth index after; for example, 14 videos yield ads at 6 and
     * 12, with six videos before the first and five between. With six or fewer, one ad goes right
     * after currentPos.
     */
    private void setAdInList(ArrayList<ListInfo> lst){
        for (int i = 0; i < lst.size(); i++){
            if (lst.get(i).path.equals("ad")) lst.remove(i);
        }
        if (lst.size() > 0){
            final ArrayList<ListInfo> temp = new ArrayList<>(lst);
            lst.clear();

            // isAllFalse stays true only when every row is a placeholder, and then nothing is
            // inserted.
            boolean isAllFalse = true;
            for (int i = 0; i < temp.size(); i++){
                if (!temp.get(i).path.equals("ad")) isAllFalse = false;
            }
            if (!isAllFalse){
                if (temp.size() > 6){
                    for (int i = 0; i < temp.size(); i++){
                        if (i != 0 && i % 6 == 0){
                            temp.add(i, new ListInfo("ad", "0"));
                        }
                    }
                } else {
                    temp.add(currentPos + 1, new ListInfo("ad", "0"));
                }
            }

            lst.addAll(temp);
        }
    }

    /**
     * Reloads a new interstitial after a failure and after each close. A close also leaves the
     * player the same way the back button does.
     */
    private void setInterstitialAd(){
        MobileAds.initialize(this);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i){
                super.onAdFailedToLoad(i);
                setInterstitialAd();
            }

            @Override
            public void onAdClosed(){
                super.onAdClosed();
                setInterstitialAd();
                if (!isBgPlay){
                    exoPlayer.release();
                    finish();
                }
                if (!isStatus){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    if (!isVideoStream){
                        intent.putExtra("isFile", false);
                        intent.putExtra("vPath", path);
                    }
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getApplicationContext(), StatusActivity.class));
                }
            }
        });
    }

    /**
     * True when the Wi-Fi radio is on, even without a connection, or when the active network
     * reports connected; false if either service is missing.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && cm != null && (wifi.isWifiEnabled() || (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()));
    }

    /**
     * Fills the headline, advertiser, icon and call-to-action views, hides advertiser and icon
     * when the ad has none, then binds the ad to the view.
     */
    private void setupUnifiedAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView){

        adView.setMediaView(adView.findViewById(R.id.mediaView));

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setAdvertiserView(adView.findViewById(R.id.advertizer));
        adView.setCallToActionView(adView.findViewById(R.id.actionBtn));
        adView.setIconView(adView.findViewById(R.id.ad_icon));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        if (unifiedNativeAd.getAdvertiser() == null){
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
        }

        if (unifiedNativeAd.getIcon() == null){
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
        }

        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        adView.setNativeAd(unifiedNativeAd);
    }

    /**
     * Builds the compact and expanded notification views from the seek bar's progress and maximum.
     * The play button carries a pause or play broadcast depending on playWhenReady. The onPause
     * loop calls it every 300 ms, so the contents follow playback.
     */
    private void showNotification(){
        notificationChannel();
        rvMini = new RemoteViews(getPackageName(), R.layout.notification_mini);
        rvMini.setTextViewText(R.id.title, new File(path).getName());
        rvMini.setProgressBar(R.id.pb, seekBar.getMax(), seekBar.getProgress(), false);
        rvMini.setTextViewText(R.id.duration,
            new Helper().stringForTime(seekBar.getProgress()) + " / " + new Helper().stringForTime(seekBar.getMax()));

            if (exoPlayer.getPlayWhenReady()){
                rvMini.setImageViewResource(R.id.play, R.drawable.noti_pause);
                // All broadcasts use request code 0, but their intents differ by action, so each
                // button gets its own PendingIntent.
                rvMini.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PAUSE), 0));
            } else {
                rvMini.setImageViewResource(R.id.play, R.drawable.noti_play);
                rvMini.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PLAY), 0));
            }
            rvMini.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PREVIOUS), 0));
            rvMini.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_NEXT), 0));

            rvExp = new RemoteViews(getPackageName(), R.layout.notification_layout);
            rvExp.setTextViewText(R.id.title, new File(path).getName());
            rvExp.setProgressBar(R.id.pb, seekBar.getMax(), seekBar.getProgress(), false);
            rvExp.setTextViewText(R.id.currentDur, new Helper().stringForTime(seekBar.getProgress()));
            rvExp.setTextViewText(R.id.duration, new Helper().stringForTime(seekBar.getMax()));
            if (exoPlayer.getPlayWhenReady()){
                rvExp.setImageViewResource(R.id.play, R.drawable.noti_pause);
                rvExp.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PAUSE), 0));
            } else {
                rvExp.setImageViewResource(R.id.play, R.drawable.noti_play);
                rvExp.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PLAY), 0));
            }
            rvExp.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_PREVIOUS), 0));
            rvExp.setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_NEXT), 0));
            rvExp.setOnClickPendingIntent(R.id.rewind, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_REWIND), 0));
            rvExp.setOnClickPendingIntent(R.id.forward, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_FORWARD), 0));
            rvExp.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CANCEL), 0));
            notification.setSmallIcon(R.drawable.ic_slow_motion_video_black_24dp);
            notification.setContent(rvMini);
            // The expanded layout with rewind, forward and close is attached only on API 24 and
            // later; older devices get the compact view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                notification.setCustomBigContentView(rvExp);
            }
            // Tapping the notification sends ACTION_OPEN, and swiping it away sends ACTION_CANCEL,
            // which stops playback.
            notification.setContentIntent(PendingIntent.getBroadcast(PlayActivity.this, 0, new Intent(ACTION_OPEN), FLAG_UPDATE_CURRENT));
            notification.setDeleteIntent(PendingIntent.getBroadcast(this, 0, new Intent(ACTION_CANCEL), FLAG_UPDATE_CURRENT));
            notification.setAutoCancel(false);
            notification.setOnlyAlertOnce(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                notification.setChannelId(CHANNEL_ID);
            }
            notification.setPriority(Notification.PRIORITY_HIGH);
            notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Creates the channel on API 26 and later at each refresh; creating a channel whose id already
     * exists does not add a second one.
     */
    private void notificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final NotificationChannel notificationChannel =
                new NotificationChannel(CHANNEL_ID, "music noti", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("music");
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * With background play the activity is not finished, so playback continues behind the started
     * MainActivity or StatusActivity.
     */
    @Override
    public void onBackPressed(){
        if (interstitialAd.isLoaded()){
            interstitialAd.show();
            return;
        } else {
            if (!isBgPlay){
                exoPlayer.release();
                finish();
            }
            if (!isStatus){
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (!isVideoStream){
                    intent.putExtra("isFile", false);
                    intent.putExtra("vPath", path);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(getApplicationContext(), StatusActivity.class));
            }
        }
    }

    /**
     * Returning to the screen ends notification mode and removes the notification; the 300 ms loop
     * stops at its next check.
     */
    @Override
    protected void onResume(){
        super.onResume();
        isOnNoti = false;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // set time to db
        try {
            // Only list-based media save resume positions here, within the same 1 s window used
            // elsewhere.
            if (!isThirdPartyIntent && !isVideoStream){
                db.deleteRecord(list.get(currentPos).path);

                if (seekBar.getProgress() > 1000 && seekBar.getProgress() < exoPlayer.getDuration() - 1000){
                    db.add(list.get(currentPos).path, String.valueOf(seekBar.getProgress()));
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        // With background play on, playback continues and the notification is redrawn every 300 ms
        // while notification mode lasts; the redraw ends with it. Otherwise playback pauses.
        if (isBgPlay){
            isOnNoti = true;
            new Handler().post(new Runnable(){
                @Override
                public void run(){
                    if (isOnNoti){
                        showNotification();
                        new Handler().postDelayed(this, 300);
                    }
                }
            });
            // Background play forces playWhenReady on, so a paused video starts again when the
            // screen is left.
            exoPlayer.setPlayWhenReady(true);

        } else {
            exoPlayer.setPlayWhenReady(false);
        }
        try {
            unregisterReceiver(new VideoReceiver());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops notification mode, closes the databases, cancels the notification, unregisters the
     * receiver, and releases the player and the audio effects.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        isOnNoti = false;

        // Close the resume-time database and a watched-list helper, and stop the notification
        // actions and the player, which background play kept.
        if (db != null) db.close();
        new NewDatabase(getApplicationContext()).close();
        notificationManager.cancel(NOTIFICATION_ID);
        unregisterReceiver(videoReceiver);
        exoPlayer.release();
        releaseEffects();
    }

    // equalizer
    private void releaseEffects(){
        if (equalizer != null){
            equalizer.release();
        }
        if (presetReverb != null){
            presetReverb.release();
        }
        if (bassBoost != null){
            bassBoost.release();
        }
        if (virtualizer != null){
            virtualizer.release();
        }
    }

    // for volume and brightness

    int invalidId = -1;

    /**
     * On ACTION_UP, a plain tap shows or hides the controls (or only the lock icon while locked),
     * and a tap that ended a move or zoom just clears that flag; the gesture indicators are hidden
     * either way. ACTION_MOVE compares the first historical sample with the current point:
     * vertical moves on the left change brightness, on the right volume, and horizontal moves
     * seek.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_UP){
            seekDis = 0;
            touchDownMs = System.currentTimeMillis();
            if (!isZooming) {
                if (!isMoving) {
                    if (!isLocked) {
                        if (includeMC.getVisibility() == View.VISIBLE) {
                            hideSystemUI();
                            topLayout.setVisibility(View.GONE);
                            includeMC.setVisibility(View.GONE);
                            // Hiding the controls also collapses the side buttons and resets the
                            // arrow without animation.
                            if (isExpandLeftShowing) {
                                isExpandLeftShowing = false;
                                repeat.setVisibility(View.GONE);
                                bgPlay.setVisibility(View.GONE);
                                speed.setVisibility(View.GONE);
                                rotate.setVisibility(View.GONE);
                                nightImg.setVisibility(View.GONE);
                                abImg.setVisibility(View.GONE);
                                transform.setVisibility(View.GONE);
                                hide.setVisibility(View.GONE);
                                expandLeft.setRotation(0);
                            }
                        } else {
                            topLayout.setVisibility(View.VISIBLE);
                            includeMC.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (locked.getVisibility() == View.VISIBLE) {
                            locked.setVisibility(View.GONE);
                        } else {
                            locked.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    isMoving = false;
                }
            } else {
                isZooming = false;
            }
            brightnessLayout.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);
            playText.setVisibility(View.GONE);
            volumebar.setVisibility(View.GONE);
            brightnessBar.setVisibility(View.GONE);

            if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                numOfTap = 0;
                lastTapMs = 0;
            }
            // A tap within the double-tap timeout of the previous event raises the count;
            // otherwise counting starts at 1.
            if (numOfTap > 0 && System.currentTimeMillis() - lastTapMs < ViewConfiguration.getDoubleTapTimeout()) {
                numOfTap += 1;
            } else {
                numOfTap = 1;
            }
            invalidId = -1;
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL){
            invalidId = -1;
        }
        // Updated on every event, so the next ACTION_UP measures the gap from the latest event of
        // any kind.
        lastTapMs = System.currentTimeMillis();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final float x = event.getX();
            final float y = event.getY();
            final float historicalLength = getDistance(x, y, event);

            if (!isLocked) {
                try {
                    // getHistoricalX and getHistoricalY throw when the move carries no history;
                    // the catch turns such a move into a no-op.
                    changeBrightness(event.getHistoricalX(0, 0), event.getHistoricalY(0, 0), x, y, historicalLength);
                    changeVolume(event.getHistoricalX(0, 0), event.getHistoricalY(0, 0), x, y, historicalLength);
                    changeSeek(event.getHistoricalX(0, 0), event.getHistoricalY(0, 0), x, y, historicalLength);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Acts only on the right half, when x is unchanged between the first historical sample and now
     * (a purely vertical move), and when neither brightness nor seek feedback is showing. Moving
     * up passes length/150 and moving down passes -length/200.
     */
    private void changeVolume(final float startX, final float startY, final float stopX, final float stopY,
                              final float historicalLength) {
        if (stopX > getWindow().getDecorView().getDisplay().getWidth() / 2 && stopX == startX && !isZooming &&
            brightnessLayout.getVisibility() == View.GONE && playText.getVisibility() == View.GONE) {
            if (isMoving) {
                volumeLayout.setVisibility(View.VISIBLE);
                volumebar.setVisibility(View.VISIBLE);
            }
            if (stopY < startY) {
                commonVolume(historicalLength / 150f);
            } else {
                commonVolume(-(historicalLength / 200f));
            }
        }
    }

    /**
     * The left-half counterpart of changeVolume: purely vertical moves that occur while volume and
     * seek feedback are hidden. Up passes length/300 and down passes -length/350.
     */
    private void changeBrightness(final float startX, final float startY, final float stopX, final float stopY,
                                  final float historicalLength) {
        if (stopX < getWindow().getDecorView().getDisplay().getWidth() / 2 && stopX == startX &&
            !isZooming && volumeLayout.getVisibility() == View.GONE && playText.getVisibility() == View.GONE) {
            if (isMoving) {
                brightnessLayout.setVisibility(View.VISIBLE);
                brightnessBar.setVisibility(View.VISIBLE);
            }
            if (stopY < startY) {
                commonBrightness(historicalLength / 300f);
            } else {
                commonBrightness(-(historicalLength / 350f));
            }
        }
    }

    /**
     * Acts only when y is unchanged (a purely horizontal move) and neither vertical indicator is
     * showing. Right is forward and left is back, scaled by 1/300 of the path length.
     */
    private void changeSeek(final float startX, final float startY, final float stopX, final float stopY,
                            final float historicalLength){
        if (stopY == startY && !isZooming && brightnessLayout.getVisibility() == View.GONE && volumeLayout.getVisibility() == View.GONE){
            if (isMoving) {
                playText.setVisibility(View.VISIBLE);
            }
            final float seekSpeed = 300f;
            if (stopX > startX){
                commonSeek(historicalLength / seekSpeed);
            } else {
                commonSeek(-(historicalLength / seekSpeed));
            }
        }
    }

    // audio manager for volume
    private AudioManager manager;

    private void commonVolume(final float newVolume){
        // temp equals 100 only when the step is 0. Any other step moves the volume by exactly one
        // unit, so the size of the move sets nothing but its direction; for example, 0.2 gives 102
        // and +1, while -0.1 gives 99 and -1.
        float temp = (newVolume + 10) * 10;
        if (temp != 100) {
            isMoving = true;
            if (temp >= 100) {
                volume += 1;
            } else {
                volume -= 1;
            }
        }
        if (volume > 100) volume = 100;
        if (volume < 0) volume = 0;

        if (volume <= currentVolume){
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        } else {
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        }
        // The 0..100 value maps back to a stream index by integer division by 6; for example, 61
        // gives index 10. This exact set decides the final level after the step above.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume / 6, 0);
        volumeText.setText((volume + "%").toUpperCase());
        volumebar.setProgress(volume);
    }

    // for set brightness
    private void commonBrightness(final float newBrightness) {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Same one-unit step rule as commonVolume. The window brightness is the value divided by
        // 100, so 35 gives 0.35, and it starts from 0 on the first gesture.
        float temp = (newBrightness + 10) * 10;
        if (temp != 100) {
            isMoving = true;
            if (temp >= 100) {
                brightness += 1;
            } else {
                brightness -= 1;
            }
        }
        if (brightness > 100) brightness = 100;
        if (brightness < 0) brightness = 0;

        brightnessText.setText((brightness + "%").toUpperCase());
        brightnessBar.setProgress(brightness);
        lp.screenBrightness = brightness / 100f;
        w.setAttributes(lp);
    }

    private void commonSeek(final float newSeek){
        if (!isZooming) {
            float temp = (newSeek + 10) * 10;
            if (temp != 100) {
                isMoving = true;
                // The jump is step × 40000 ms; for example, a 150 px move gives 150/300 = 0.5 and
                // seeks 20000 ms forward, but only while the target stays above 0 and below the
                // duration plus 10 ms.
                float i = 400000 * newSeek;
                seekDis += i;
                if (exoPlayer != null){
                    if (exoPlayer.getCurrentPosition() + (int) (newSeek * 40000) > 0 && exoPlayer.getCurrentPosition() + (int) (newSeek * 40000) < exoPlayer.getDuration() + 10){
                        exoPlayer.seekTo(exoPlayer.getCurrentPosition() + (int) (newSeek * 40000));
                        seekBar.setProgress((int) exoPlayer.getCurrentPosition());
                    }
                }

                if (temp >= 100) {
                    seek += 1000;
                } else {
                    seek -= 1000;
                }
            }
        }
        // The on-screen seek label copies the current time text, which the seek bar listener
        // refreshed when the progress changed.
        playText.setText(currentTime.getText().toString());

    }

    /**
     * Path length from the given point through each historical sample in order and on to the
     * current pointer position. Called with the current point as start, one sample 30 px away
     * gives 60: 30 out and 30 back.
     */
    private float getDistance(float x1, float y1, MotionEvent event) {
        float distance = 0;
        for (int i = 0; i < event.getHistorySize(); i++) {
            final float historicalX = event.getHistoricalX(0, i);
            final float historicalY = event.getHistoricalY(0, i);
            distance += Math.sqrt((historicalX - x1) * (historicalX - x1) + (historicalY - y1) * (historicalY - y1));
            x1 = historicalX;
            y1 = historicalY;
        }
        final float x2 = event.getX(0);
        final float y2 = event.getY(0);
        return distance + (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    // ------------------- for broadcast receiver ---------------------------------
    public class VideoReceiver extends BroadcastReceiver{

        /**
         * Turns the notification's broadcasts into player actions. Next and previous use the same
         * list bounds as the on-screen buttons, and cancel ends notification mode so the onPause
         * refresh loop stops.
         */
        @Override
        public void onReceive(Context context, Intent intent){
            if (intent.getAction() != null){
                switch (intent.getAction()){
                    case ACTION_PLAY:
                        exoPlayer.setPlayWhenReady(true);
                        break;

                    case ACTION_PAUSE:
                        exoPlayer.setPlayWhenReady(false);
                        break;

                    case ACTION_NEXT:
                        if (currentPos + 1 < list.size()){
                            createMp(currentPos + 1);
                        }
                        break;

                    case ACTION_PREVIOUS:
                        if (currentPos != 0) {
                            createMp(currentPos - 1);
                        }
                        break;

                    case ACTION_REWIND:
                        // Rewind and forward jump 10000 ms from the seek bar's progress.
                        exoPlayer.seekTo(seekBar.getProgress() - 10000);
                        break;

                    case ACTION_FORWARD:
                        exoPlayer.seekTo(seekBar.getProgress() + 10000);
                        break;

                    case ACTION_CANCEL:
                        isOnNoti = false;
                        exoPlayer.setPlayWhenReady(false);
                        notificationManager.cancel(NOTIFICATION_ID);
                        break;
                    case ACTION_OPEN:
                        Intent i = new Intent(context, PlayActivity.class);
                        // REORDER_TO_FRONT brings the existing player activity forward rather than
                        // starting a fresh one.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityIfNeeded(i, 0);
                        break;
                }
            }

        }
    }
}
