/*
 * Opens an alarm screen for result, putting the app context extras and the alarm edit extras on
 * one intent so the target can read either; the result comes back to the fragment under
 * requestCode.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Fragment;
import android.content.Intent;

import alarmedit.AlarmEditData;
import core.AppContext;

/**
 * Starts an alarm screen for result from a fragment, with the app context and the alarm to edit.
 */
public class AlarmEditorLauncher {
    public static void launch(Fragment fragment, AppContext appContext, AlarmEditData data, int requestCode, Class<?> activityClass) {
        Intent intent = new Intent(fragment.getActivity(), activityClass);
        appContext.writeToIntent(intent);
        data.writeTo(intent);
        fragment.startActivityForResult(intent, requestCode);
    }
}
