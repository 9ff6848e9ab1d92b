/*
 * Splits one checkbox row into two targets: a tap on the row goes to clickListener, while the
 * checkbox itself runs the stock toggle.
 */
package helpers;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.Alarm;

import java.util.function.Consumer;

/**
 * One alarm row: a tap on the row calls clickListener, a tap on its checkbox toggles the alarm
 * through the change listener.
 */
public class AlarmPreference extends CheckBoxPreference {
    public Alarm alarm;
    public Consumer<AlarmPreference> clickListener;

    public AlarmPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        // With no listener set, a row tap does nothing and the checked state stays as it is.
        if (clickListener != null) {
            clickListener.accept(this);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View checkbox = view.findViewById(android.R.id.checkbox);
        checkbox.setClickable(true);
        checkbox.setOnClickListener(v -> toggle());
    }

    private void toggle() {
        // The base onClick flips the checked state once the change listener accepts it.
        super.onClick();
    }
}
