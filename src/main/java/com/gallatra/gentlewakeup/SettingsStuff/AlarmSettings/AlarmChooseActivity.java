/*
 * Shows only a time picker preset to 07:00, in 12- or 24-hour form per the loaded settings.
 * Picking a time returns a new enabled alarm; cancelling finishes with no result set.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;

import alarmedit.AlarmEditData;
import core.AppContext;

/**
 * Asks for the time of a new alarm; OK returns it, enabled, as AlarmEditData.
 */
public class AlarmChooseActivity extends Activity {
    TimePickerDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext appContext = new AppContext();
        appContext.readFromIntent(getIntent(), this);
        dialog = new TimePickerDialog(this, (view, hour, minute) -> onTimePicked(hour, minute), 7, 0, appContext.settings.show24Hours);
        // Without this, backing out of the dialog would leave this activity open behind it.
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }

    void onTimePicked(int hour, int minute) {
        AlarmEditData data = new AlarmEditData();
        data.alarm = new Alarm();
        data.alarm.hour = hour;
        data.alarm.minute = minute;
        // The returned alarm has no repeat days, and the edit data keeps index -1 and quick false.
        data.alarm.enabled = true;
        Intent result = new Intent();
        data.writeTo(result);
        setResult(RESULT_OK, result);
        finish();
    }
}
