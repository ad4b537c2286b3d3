/*
 * Bundles the equalizer switch with its preset and reverb spinners, five band seek bars and the
 * bass and virtualizer seek bars. On each toggle it hands all of them, plus the toggled button and
 * its new state, to PlayActivity.onEqualizerSwitchChanged.
 */
package rj.software.vidjetplayer;

import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

// Forwards equalizer switch changes to PlayActivity together with the equalizer controls
public final class EqualizerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Activity whose onEqualizerSwitchChanged receives every toggle.
     */
    private final PlayActivity activity;
    private final Switch equalizerSwitch;
    private final Spinner presetSpinner;
    private final Spinner reverbSpinner;
    private final SeekBar seekBar1;
    private final SeekBar seekBar2;
    private final SeekBar seekBar3;
    private final SeekBar seekBar4;
    private final SeekBar seekBar5;
    private final SeekBar bassSeekBar;
    private final SeekBar virtualizerSeekBar;

    /**
     * References are stored as given, with no null checks, and are passed on unchanged each time
     * the switch fires.
     */
    public EqualizerCheckedListener(PlayActivity activity, Switch equalizerSwitch, Spinner presetSpinner, Spinner reverbSpinner, SeekBar seekBar1, SeekBar seekBar2, SeekBar seekBar3, SeekBar seekBar4, SeekBar seekBar5, SeekBar bassSeekBar, SeekBar virtualizerSeekBar) {
        this.activity = activity;
        this.equalizerSwitch = equalizerSwitch;
        this.presetSpinner = presetSpinner;
        this.reverbSpinner = reverbSpinner;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.seekBar3 = seekBar3;
        this.seekBar4 = seekBar4;
        this.seekBar5 = seekBar5;
        this.bassSeekBar = bassSeekBar;
        this.virtualizerSeekBar = virtualizerSeekBar;
    }

    /**
     * The stored switch and the firing button go out as separate arguments; they differ only if
     * this listener is attached to some other button.
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.activity.onEqualizerSwitchChanged(this.equalizerSwitch, this.presetSpinner, this.reverbSpinner, this.seekBar1, this.seekBar2, this.seekBar3, this.seekBar4, this.seekBar5, this.bassSeekBar, this.virtualizerSeekBar, button, isChecked);
    }
}
