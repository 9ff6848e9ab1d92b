/*
 * Carries one alarm edit between screens as Intent extras; writeTo and readFrom use the same three
 * keys, so an editor reads back exactly what its launcher wrote.
 */
package alarmedit;

import android.content.Intent;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.Alarm;

/**
 * The alarm being edited, its index in the alarm list (-1 for none) and whether the editor was
 * opened right after the alarm was created.
 */
public class AlarmEditData {
    public Alarm alarm;
    public int index = -1;
    public boolean quick;

    /**
     * Missing extras give a null alarm, index -1 and quick false.
     */
    public void readFrom(Intent intent) {
        alarm = (Alarm) intent.getSerializableExtra("alarm");
        index = intent.getIntExtra("alarmIndex", -1);
        quick = intent.getBooleanExtra("quick", false);
    }

    public void writeTo(Intent intent) {
        intent.putExtra("alarm", alarm);
        intent.putExtra("alarmIndex", index);
        intent.putExtra("quick", quick);
    }
}
