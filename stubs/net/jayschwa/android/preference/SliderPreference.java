// Stand-in for the slider library's SliderPreference (not served here): a dialog with a preview
// view and a SeekBar between the lowest value and 1. Every move goes to the slider listener; OK
// passes the value to the change listener and keeps it.
package net.jayschwa.android.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import slider.SliderListener;

/**
 * The value lives only in this field here: nothing is read from or written to the shared
 * preferences, which the public SliderPreference does through persistFloat.
 */
public class SliderPreference extends DialogPreference {
    static final int STEPS = 1000;

    public SliderListener sliderListener;
    public View previewView;
    float min = 0f;
    float value = 1f;
    float picked;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(float min) {
        this.min = min;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    protected View onCreateDialogView() {
        picked = value;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        previewView = new View(getContext());
        layout.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round((value - min) / (1f - min) * STEPS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                picked = min + (1f - min) * progress / STEPS;
                if (sliderListener != null) {
                    sliderListener.onProgressChanged(bar, picked, fromUser, previewView);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (sliderListener != null) {
                    sliderListener.onStopTracking();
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
