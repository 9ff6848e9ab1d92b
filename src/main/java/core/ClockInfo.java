/*
 * Mirrors three clock items as booleans and converts them to and from a string set for a
 * multi-select preference.
 */
package core;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Which items the clock shows, as the values of the clockInfo list.
 */
public class ClockInfo implements Serializable {
    public boolean date = true;
    public boolean nextAlarm = true;
    public boolean battery = false;

    public Set<String> toSet() {
        Set<String> set = new HashSet<>();
        if (date) {
            set.add("date");
        }
        if (nextAlarm) {
            set.add("nextAlarm");
        }
        if (battery) {
            set.add("battery");
        }
        return set;
    }

    /**
     * Names absent from the set switch off, so {"date"} leaves only date on; the set must not be
     * null.
     */
    public void setFromSet(Set<String> set) {
        date = set.contains("date");
        nextAlarm = set.contains("nextAlarm");
        battery = set.contains("battery");
    }
}
