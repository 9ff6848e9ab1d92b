/*
 * Loads and saves the alarm list under the "alarms" preference key through AppUtils encoding, and
 * gives a time-ordered copy for display.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;

import utils.AppUtils;

/**
 * The alarm list, stored as one entry of the app's preferences.
 */
public class AlarmManagement {
    public ArrayList<Alarm> alarms = new ArrayList<>();

    /**
     * Yields one default alarm (07:00, off) when none is stored.
     */
    @SuppressWarnings("unchecked")
    public static AlarmManagement load(SharedPreferences prefs) {
        AlarmManagement am = new AlarmManagement();
        ArrayList<Alarm> stored = (ArrayList<Alarm>) AppUtils.decode(prefs.getString("alarms", null));
        // A missing or empty stored list yields the single default alarm, so the list is never
        // empty after load.
        if (stored != null && !stored.isEmpty()) {
            am.alarms = stored;
        } else {
            am.alarms.add(new Alarm());
        }
        return am;
    }

    public void save(SharedPreferences.Editor e) {
        e.putString("alarms", AppUtils.encode(alarms));
    }

    /**
     * A copy of the list, sorted by time of day.
     */
    public ArrayList<Alarm> getSortedAlarms() {
        ArrayList<Alarm> sorted = new ArrayList<>(alarms);
        // Sorts by minutes since midnight, e.g. 07:30 gives 450; List.sort is stable, so equal
        // times keep their list order. The copy holds the same Alarm objects.
        sorted.sort(Comparator.comparingInt(a -> a.hour * 60 + a.minute));
        return sorted;
    }
}
