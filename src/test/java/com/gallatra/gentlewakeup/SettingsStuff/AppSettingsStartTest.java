/*
 * Launches the settings activity under Robolectric with no saved data and checks the first screen
 * its fragment builds: the alarms category, one alarm row and the add row after it, and the
 * version shown in the about entry.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import helpers.AddAlarmPreference;
import helpers.AlarmPreference;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsStartTest {
    @Test
    public void launcherScreenShowsDefaultAlarmPlusRowAndVersion() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        AppSettingsActivity.SettingsFragment f = activity.settingsFragment;
        PreferenceCategory alarms = (PreferenceCategory) f.findPreference("alarms");
        // Exactly two children are expected: the single alarm a fresh install is seeded with,
        // which is off and set to 07:00, and the add row, which therefore sits at index 1.
        assertEquals(2, alarms.getPreferenceCount());
        AlarmPreference row = (AlarmPreference) alarms.getPreference(0);
        assertEquals("07:00", row.getTitle());
        assertEquals(false, row.isChecked());
        assertTrue(alarms.getPreference(1) instanceof AddAlarmPreference);
        assertEquals("+", alarms.getPreference(1).getTitle());
        assertEquals("About Version 1.0", f.findPreference("about").getTitle());
    }
}
