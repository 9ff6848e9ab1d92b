/*
 * Bundles settings, alarms and the opening feature so screens can pass them along as Intent extras
 * or persist them. load reads both from preferences; readFromIntent loads first and then lets
 * extras replace the stored copies; writeToIntent and save write the same data back.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.Alarm;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmManagement;

import java.util.ArrayList;

import common.ScreenTarget;
import utils.AppUtils;

/**
 * What the settings screens share and hand on to each other: the alarms, the settings and the
 * feature a screen was opened for.
 */
public class AppContext {
    public AlarmManagement alarmManagement;
    public AppSettings settings;
    public ScreenTarget screenTarget;
    public SyncData syncData = new SyncData();

    public void load(Context context) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        settings = AppSettings.load(prefs);
        alarmManagement = AlarmManagement.load(prefs);
    }

    @SuppressWarnings("unchecked")
    public void readFromIntent(Intent intent, Context context) {
        // Loading first guarantees alarmManagement exists before its list is replaced, and
        // supplies stored values for any missing extra.
        load(context);
        if (intent.hasExtra("appSettings")) {
            settings = (AppSettings) intent.getSerializableExtra("appSettings");
        }
        if (intent.hasExtra("alarms")) {
            alarmManagement.alarms = (ArrayList<Alarm>) intent.getSerializableExtra("alarms");
        }
        // The target is never stored, so it is null when this extra is absent.
        screenTarget = (ScreenTarget) intent.getSerializableExtra("screenTarget");
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("appSettings", settings);
        intent.putExtra("alarms", alarmManagement.alarms);
        intent.putExtra("screenTarget", screenTarget);
    }

    public void save(Context context) {
        SharedPreferences.Editor e = AppUtils.getPreferences(context).edit();
        settings.save(e);
        alarmManagement.save(e);
        // Both entries go through one editor and are written together; apply writes to disk
        // asynchronously.
        e.apply();
    }
}
