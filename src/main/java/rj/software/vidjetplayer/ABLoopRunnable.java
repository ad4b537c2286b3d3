/*
 * Loops playback between marks A and B by checking twice a second. When both marks are set and the
 * current-time text matches the B button's text, the player seeks back to A.
 */
package rj.software.vidjetplayer;

import android.os.Handler;
import android.widget.Button;

class ABLoopRunnable implements Runnable {
    final PlayActivity activity;
    final Button bButton;

    ABLoopRunnable(PlayActivity activity, Button bButton) {
        this.activity = activity;
        this.bButton = bButton;
    }

    @Override
    public void run() {
        if (activity.isAchecked && activity.isBchecked) {
            // The test compares the displayed strings, so it fires while the on-screen time equals
            // B's text.
            if (bButton.getText().toString().equals(activity.currentTime.getText().toString())) {
                // When A is not before B, no seek happens.
                if (activity.A < activity.B) {
                    activity.exoPlayer.seekTo(activity.A);
                }
            }
        }
        // Reposts itself until the activity is destroyed.
        if (!activity.isDestroyed()) new Handler().postDelayed(this, 500);
    }
}
