/*
 * Holds one alarm's data; being Serializable lets it travel as an Intent extra and inside stored
 * lists.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import java.io.Serializable;

import adapi.AdState;

/**
 * One alarm: its time of day, the weekdays it repeats on (Monday first) and whether it is on.
 */
public class Alarm implements Serializable {
    public int hour = 7;
    public int minute = 0;
    public boolean[] days = new boolean[7];
    public boolean enabled = false;
    public AdState adState;
}
