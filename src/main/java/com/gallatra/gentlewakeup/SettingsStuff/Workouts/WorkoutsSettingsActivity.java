package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsActivityBase;

/**
 * A feature screen whose settings are not part of this program; it opens with its title.
 */
public class WorkoutsSettingsActivity extends SettingsActivityBase {
}
