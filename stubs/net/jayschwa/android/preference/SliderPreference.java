// Stand-in for the slider library's SliderPreference (not served here, member names as the code
// calls them): a dialog with a preview view x and a SeekBar between the lowest value h(..) and 1.
// Every move goes to the listener p; OK passes the value to the change listener and keeps it.
package net.jayschwa.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import slider.SliderListener;

public class SliderPreference extends DialogPreference {
    static final int STEPS = 1000;

    public SliderListener p;
    public View x;
    float min = 0f;
    float value = 1f;
    float picked;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void h(float min) {
        this.min = min;
    }

    public void n(float value) {
        this.value = value;
    }

    @Override
    protected View onCreateDialogView() {
        picked = value;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        x = new View(getContext());
        layout.addView(x, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round((value - min) / (1f - min) * STEPS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                picked = min + (1f - min) * progress / STEPS;
                if (p != null) {
                    p.onProgressChanged(bar, picked, fromUser, x);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (p != null) {
                    p.onStopTracking();
                }
            }
        });
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(Float.valueOf(picked))) {
            value = picked;
        }
    }
}
