/*
 * Edits one alarm passed in as AlarmEditData. The fragment mirrors the alarm's time, days and
 * enabled flag into preferences, writes each change back into the alarm, passes it to
 * AppUtils.updateAlarm and refreshes the summaries. Back returns the fragment's app context with
 * RESULT_OK.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsActivityBase;
import com.gallatra.ramadan.R;

import java.util.HashSet;
import java.util.Set;

import alarmedit.AlarmEditData;
import core.BaseFragment;
import utils.AppUtils;

/**
 * Edits one alarm: its time, days and on/off switch. Back hands the whole app context back.
 */
public class AlarmEasyActivity extends SettingsActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new AlarmEasyFragment(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // handleBackPressed sets the result and finishes by itself, so the default back handling
        // is not called.
        super.handleBackPressed();
    }

    public static class AlarmEasyFragment extends BaseFragment {
        AlarmEditData data = new AlarmEditData();
        Preference time;
        MultiSelectListPreference days;
        SwitchPreference enabled;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The intent must carry an alarm; without one, data.alarm is null and the day loop
            // below throws.
            data.readFrom(activity.getIntent());
            addPreferencesFromResource(R.xml.pref_alarm);
            time = findPreference("alarmTime");
            days = (MultiSelectListPreference) findPreference("alarmDays");
            enabled = (SwitchPreference) findPreference("alarmEnabled");
            Set<String> values = new HashSet<>();
            // Day indices become string values: with days[0] and days[4] set, the set is {"0",
            // "4"}.
            for (int i = 0; i < 7; i++) {
                if (data.alarm.days[i]) {
                    values.add(String.valueOf(i));
                }
            }
            days.setValues(values);
            enabled.setChecked(data.alarm.enabled);
            AppUtils.setClickListener(context, time, this::onTimeClick);
            AppUtils.setChangeListener(context, days, this::onDaysChanged);
            AppUtils.setChangeListener(context, enabled, this::onEnabledChanged);
            // Fills the summaries once, before any change happens.
            refresh();
        }

        @Override
        public void updateSummaries() {
            // Reached through refresh; both summaries are rebuilt from the alarm, not from the
            // preference values.
            time.setSummary(AppUtils.getAlarmTitle(context, data.alarm, appContext.settings));
            days.setSummary(AppUtils.getDaysText(context, data.alarm));
        }

        private boolean onTimeClick(Preference p) {
            new TimePickerDialog(context, (view, hour, minute) -> {
                data.alarm.hour = hour;
                data.alarm.minute = minute;
                onAlarmChanged();
            }, data.alarm.hour, data.alarm.minute, appContext.settings.show24Hours).show();
            // The picker opens at the alarm's current time; returning true marks the click as
            // handled.
            return true;
        }

        @SuppressWarnings("unchecked")
        private boolean onDaysChanged(Preference p, Object newValue) {
            Set<String> values = (Set<String>) newValue;
            // Every day absent from the new set is cleared, so unticking all days leaves all seven
            // false.
            for (int i = 0; i < 7; i++) {
                data.alarm.days[i] = values.contains(String.valueOf(i));
            }
            onAlarmChanged();
            // Returning true lets the preference keep the new values.
            return true;
        }

        private boolean onEnabledChanged(Preference p, Object newValue) {
            data.alarm.enabled = (Boolean) newValue;
            onAlarmChanged();
            return true;
        }

        /**
         * All three editors go through here, so each change is passed on and the summaries are
         * redrawn the same way.
         */
        private void onAlarmChanged() {
            AppUtils.updateAlarm(context, appContext, data);
            refresh();
        }
    }
}
