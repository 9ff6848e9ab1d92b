/*
 * A plain preference row whose tap calls the given View listener with the last bound row view;
 * enabled decides whether taps reach it.
 */
package helpers;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

/**
 * A row showing the text; a tap on it calls the listener.
 */
public class AddAlarmPreference extends Preference {
    private final View.OnClickListener listener;
    private View row;

    public AddAlarmPreference(Context context, String text, boolean enabled, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        setTitle(text);
        setEnabled(enabled);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        row = view;
    }

    @Override
    protected void onClick() {
        // row is null if the row was never bound.
        listener.onClick(row);
    }
}
