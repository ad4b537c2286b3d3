// Stand-in for ExoPlayer 2.9's PlayerView: a FrameLayout showing the player's video on a SurfaceView (no controller).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

public class PlayerView extends FrameLayout {

    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {
            // A height of 0 gives ratio 0, which this stub's AspectRatioFrameLayout treats as
            // unknown; 1280x720 at pixel ratio 1 gives about 1.78.
            contentFrame.setAspectRatio(height == 0 ? 0 : width * pixelWidthHeightRatio / height);
        }
    };
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(contentFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Shows the player's video on this view's SurfaceView; null detaches the current player. */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        // Only a SimpleExoPlayer gets linked to the surface here; any other Player is stored but
        // shows no video, whereas ExoPlayer's PlayerView goes through the player's video
        // component.
        if (this.player instanceof SimpleExoPlayer) {
            SimpleExoPlayer old = (SimpleExoPlayer) this.player;
            old.removeVideoListener(videoListener);
            old.clearVideoSurfaceHolder(surfaceView.getHolder());
        }
        this.player = player;
        contentFrame.setAspectRatio(0);
        if (player instanceof SimpleExoPlayer) {
            SimpleExoPlayer simplePlayer = (SimpleExoPlayer) player;
            simplePlayer.addVideoListener(videoListener);
            simplePlayer.setVideoSurfaceHolder(surfaceView.getHolder());
        }
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }
}
