// Stand-in for ExoPlayer 2.9's SimpleExoPlayer: plays through the platform's android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One MediaPlayer, created on the thread that creates this player (the main thread); every
 * callback (state changes, errors, audio session, video size) comes on that thread's looper.
 *
 * <p>prepare() resets the MediaPlayer, gives it the source's Uri and calls prepareAsync():
 * STATE_BUFFERING is reported at once, STATE_READY when the MediaPlayer is prepared, STATE_ENDED
 * on its completion, and a MediaPlayer error is reported as onPlayerError then STATE_IDLE.
 * Duration and position are the MediaPlayer's. After release() every call is safe: position and
 * duration keep their last values and the rest does nothing.
 */
public class SimpleExoPlayer implements Player {

    /** What getDuration returns while the duration is unknown, as in the real API (C.TIME_UNSET). */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private interface ListenerEvent {
        void sendTo(EventListener listener);
    }

    private final Context context;
    private final Handler handler;
    private final MediaPlayer mediaPlayer;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private AudioRendererEventListener audioDebugListener;

    private SurfaceHolder surfaceHolder;
    private Surface surface;
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setSurface(null);
        }
    };

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** The MediaPlayer is prepared with the current source (and not failed since). */
    private boolean prepared;
    private boolean released;
    /** Changes on every prepare() and on release(): callbacks for an older source are dropped. */
    private int generation;
    /** Position asked for by seekTo until the MediaPlayer has done the seek, else -1. */
    private long seekTargetMs = -1;
    private long durationMs = TIME_UNSET;
    private long lastPositionMs;
    private float speed = 1f;

    SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        mediaPlayer.setOnSeekCompleteListener(mp -> onSeekComplete());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra, null));
            return true;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> reportVideoSize(width, height));
    }

    // ---- calls made by the app ----

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        generation++;
        prepared = false;
        seekTargetMs = -1;
        durationMs = TIME_UNSET;
        lastPositionMs = 0;
        mediaPlayer.reset();
        Uri uri = mediaSource instanceof ExtractorMediaSource
                ? ((ExtractorMediaSource) mediaSource).getUri() : null;
        try {
            if (uri == null) {
                throw new IOException("No Uri to play");
            }
            mediaPlayer.setDataSource(context, uri);
            // reset() dropped the video surface.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            final int failedGeneration = generation;
            handler.post(() -> {
                if (failedGeneration == generation) {
                    fail(new ExoPlaybackException("Cannot play " + uri, e));
                }
            });
        }
        setPlaybackState(STATE_BUFFERING);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (released) {
            return;
        }
        if (prepared && playbackState == STATE_READY) {
            if (playWhenReady) {
                startPlayback();
            } else {
                mediaPlayer.pause();
            }
        }
        // Not sent in STATE_ENDED: a listener that pauses on STATE_ENDED would otherwise be told
        // STATE_ENDED a second time.
        if (playbackState != STATE_ENDED) {
            final int state = playbackState;
            dispatch(l -> l.onPlayerStateChanged(playWhenReady, state));
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        long target = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        seekTargetMs = target;
        if (!prepared) {
            return; // done in onPrepared
        }
        if (playbackState == STATE_ENDED) {
            // start() from the completed state would play from 0, so leave that state first.
            mediaPlayer.start();
            if (playWhenReady) {
                applySpeed();
            } else {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo((int) target);
            setPlaybackState(STATE_READY);
        } else {
            mediaPlayer.seekTo((int) target);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (seekTargetMs >= 0) {
            return seekTargetMs;
        }
        if (prepared && !released) {
            lastPositionMs = mediaPlayer.getCurrentPosition();
        }
        return lastPositionMs;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        final PlaybackParameters parameters =
                playbackParameters != null ? playbackParameters : new PlaybackParameters(1f);
        speed = parameters.speed;
        if (released) {
            return;
        }
        if (prepared && playWhenReady && playbackState == STATE_READY) {
            applySpeed();
        }
        dispatch(l -> l.onPlaybackParametersChanged(parameters));
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        lastPositionMs = getCurrentPosition();
        seekTargetMs = -1;
        released = true;
        prepared = false;
        generation++;
        playbackState = STATE_IDLE; // no event: a released player tells nothing
        handler.removeCallbacksAndMessages(null);
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
            surfaceHolder = null;
        }
        surface = null;
        mediaPlayer.release();
    }

    // ---- calls made by ui.PlayerView ----

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
        surfaceHolder = holder;
        Surface newSurface = null;
        if (holder != null && !released) {
            holder.addCallback(surfaceCallback);
            newSurface = holder.getSurface();
            if (newSurface != null && !newSurface.isValid()) {
                newSurface = null; // set in surfaceCreated
            }
        }
        setSurface(newSurface);
    }

    public void clearVideoSurfaceHolder(SurfaceHolder holder) {
        if (holder != null && holder == surfaceHolder) {
            setVideoSurfaceHolder(null);
        }
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    // ---- MediaPlayer callbacks (on this player's looper) ----

    private void onPrepared() {
        if (released) {
            return;
        }
        final int preparedGeneration = generation;
        prepared = true;
        int duration = mediaPlayer.getDuration();
        durationMs = duration > 0 ? duration : TIME_UNSET;
        if (seekTargetMs >= 0) {
            if (durationMs != TIME_UNSET) {
                seekTargetMs = Math.min(seekTargetMs, durationMs);
            }
            mediaPlayer.seekTo((int) seekTargetMs);
        }
        reportVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        if (audioDebugListener != null) {
            audioDebugListener.onAudioSessionId(mediaPlayer.getAudioSessionId());
        }
        if (preparedGeneration != generation) {
            return; // the listener prepared another source or released the player
        }
        if (playWhenReady) {
            startPlayback();
        }
        setPlaybackState(STATE_READY);
    }

    private void onCompletion() {
        if (!prepared || released) {
            return;
        }
        setPlaybackState(STATE_ENDED);
    }

    private void onSeekComplete() {
        if (released) {
            return;
        }
        seekTargetMs = -1;
        dispatch(EventListener::onSeekProcessed);
    }

    private void fail(ExoPlaybackException error) {
        if (released) {
            return;
        }
        prepared = false; // a MediaPlayer in its error state must not be asked anything more
        seekTargetMs = -1;
        final int failedGeneration = generation;
        dispatch(l -> l.onPlayerError(error));
        if (failedGeneration == generation) {
            setPlaybackState(STATE_IDLE);
        }
    }

    // ---- helpers ----

    private void startPlayback() {
        mediaPlayer.start();
        applySpeed();
    }

    /** Only while playing: on a device, setPlaybackParams with a speed above 0 also starts playback. */
    private void applySpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            // The speed stays as it was; playback goes on.
        }
    }

    private void setSurface(Surface newSurface) {
        surface = newSurface;
        if (!released) {
            mediaPlayer.setSurface(newSurface);
        }
    }

    private void reportVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        for (VideoListener listener : videoListeners) {
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        final boolean ready = playWhenReady;
        dispatch(l -> l.onPlayerStateChanged(ready, state));
    }

    private void dispatch(ListenerEvent event) {
        for (EventListener listener : listeners) {
            event.sendTo(listener);
        }
    }
}
