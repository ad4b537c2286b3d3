package rj.software.vidjetplayer;

import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

// Forwards equalizer switch changes to PlayActivity together with the equalizer controls
public final class EqualizerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final PlayActivity activity;
    private final Switch equalizerSwitch;
    private final Spinner firstSpinner;
    private final Spinner secondSpinner;
    private final SeekBar seekBar1;
    private final SeekBar seekBar2;
    private final SeekBar seekBar3;
    private final SeekBar seekBar4;
    private final SeekBar seekBar5;
    private final SeekBar seekBar6;
    private final SeekBar seekBar7;

    public EqualizerCheckedListener(PlayActivity activity, Switch equalizerSwitch, Spinner firstSpinner, Spinner secondSpinner, SeekBar seekBar1, SeekBar seekBar2, SeekBar seekBar3, SeekBar seekBar4, SeekBar seekBar5, SeekBar seekBar6, SeekBar seekBar7) {
        this.activity = activity;
        this.equalizerSwitch = equalizerSwitch;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.seekBar3 = seekBar3;
        this.seekBar4 = seekBar4;
        this.seekBar5 = seekBar5;
        this.seekBar6 = seekBar6;
        this.seekBar7 = seekBar7;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Passes the changed button and its new state after the captured views, in the order the
        // PlayActivity handler expects.
        this.activity._lambda$showEqualizer$38$PlayActivity(this.equalizerSwitch, this.firstSpinner, this.secondSpinner, this.seekBar1, this.seekBar2, this.seekBar3, this.seekBar4, this.seekBar5, this.seekBar6, this.seekBar7, button, isChecked);
    }
}
