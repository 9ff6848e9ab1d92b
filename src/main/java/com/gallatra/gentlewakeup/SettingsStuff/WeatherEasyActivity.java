package com.gallatra.gentlewakeup.SettingsStuff;

/**
 * A feature screen whose settings are not part of this program; it opens with its title.
 */
public class WeatherEasyActivity extends SettingsActivityBase {
}
