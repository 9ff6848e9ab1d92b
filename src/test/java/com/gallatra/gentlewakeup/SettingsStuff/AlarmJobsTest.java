/*
 * Robolectric tests that drive the real settings activity to check that toggling, adding and
 * editing alarms are saved, scheduled with the system alarm manager and gated by premium in the
 * restricted build. Each test starts AppSettingsActivity and works on the alarms category. Where a
 * child screen is involved, the test builds that activity from the captured intent and feeds its
 * result back. A second start() re-reads stored state, which is how the tests check that a change
 * was saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.FrameLayout;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import common.ScreenTarget;
import helpers.AlarmPreference;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    @After
    public void resetFlags() {
        AppUtils.restrictedApp = false;
    }

    static AppSettingsActivity start() {
        return Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    static PreferenceCategory alarms(AppSettingsActivity a) {
        return (PreferenceCategory) a.settingsFragment.findPreference("alarms");
    }

    static void tapCheckbox(AppSettingsActivity a, AlarmPreference row) {
        // Builds the row's view and clicks its checkbox, then idles the main looper so work posted
        // by the change, such as checkAlarmChange's answer, runs before the asserts.
        row.getView(null, new FrameLayout(a)).findViewById(android.R.id.checkbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    static void pickTime(int hour, int minute) {
        // Sets the time on the most recent dialog, which must be a time picker, and confirms it.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void toggleSavesAndSchedulesOrCancels() {
        // The first alarm starts off. Turning it on sets a system alarm clock, a fresh activity
        // shows it checked, and turning it off clears the alarm clock again.
        AppSettingsActivity a = start();
        tapCheckbox(a, (AlarmPreference) alarms(a).getPreference(0));
        assertNotNull(alarmManager().getNextAlarmClock());
        AlarmPreference row = (AlarmPreference) alarms(start()).getPreference(0);
        assertTrue(row.isChecked());
        tapCheckbox(a, (AlarmPreference) alarms(a).getPreference(0));
        assertNull(alarmManager().getNextAlarmClock());
    }

    @Test
    public void toggleNeedingPremiumShowsNoticeAndRevertsCheckbox() {
        // In the restricted build without premium the toggle is refused: the row reverts to
        // unchecked, the pro notice is the latest toast, and a fresh activity still shows the
        // alarm off.
        AppUtils.restrictedApp = true;
        AppSettingsActivity a = start();
        AlarmPreference row = (AlarmPreference) alarms(a).getPreference(0);
        tapCheckbox(a, row);
        assertFalse(row.isChecked());
        assertEquals(a.getString(com.gallatra.ramadan.R.string.pro_required), ShadowToast.getTextOfLatestToast());
        assertFalse(((AlarmPreference) alarms(start()).getPreference(0)).isChecked());
    }

    @Test
    public void addAlarmAppendsSchedulesAndOpensQuickEditor() {
        AppSettingsActivity a = start();
        // Row 1 of the category opens the alarm chooser with request code 4 and the alarm target.
        alarms(a).getPreference(1).performClick(a.settingsFragment.getPreferenceScreen());
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AlarmChooseActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(4, chooser.requestCode);
        assertEquals("alarm", ((ScreenTarget) chooser.intent.getSerializableExtra("screenTarget")).name);

        Activity picker = Robolectric.buildActivity(AlarmChooseActivity.class, chooser.intent).setup().get();
        pickTime(6, 30);
        // The picker's own result code and intent are handed back as if the chooser had returned.
        shadowOf(a).receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(2, a.settingsFragment.appContext.alarmManagement.alarms.size());
        assertTrue(a.settingsFragment.appContext.alarmManagement.alarms.get(1).enabled);
        assertEquals(6, a.settingsFragment.appContext.alarmManagement.alarms.get(1).hour);
        assertNotNull(alarmManager().getNextAlarmClock());
        // After the alarm is added, the quick editor opens with request code 2 for the new alarm
        // at index 1.
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AlarmEasyActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(2, editor.requestCode);
        assertTrue(editor.intent.getBooleanExtra("quick", false));
        assertEquals(1, editor.intent.getIntExtra("alarmIndex", -1));
    }

    @Test
    public void editAlarmChangesTimeDaysAndSwitch() {
        AppSettingsActivity a = start();
        alarms(a).getPreference(0).performClick(a.settingsFragment.getPreferenceScreen());
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, editor.requestCode);
        assertEquals(0, editor.intent.getIntExtra("alarmIndex", -1));

        AlarmEasyActivity e = Robolectric.buildActivity(AlarmEasyActivity.class, editor.intent).setup().get();
        Preference time = e.currentFragment.findPreference("alarmTime");
        time.performClick(e.currentFragment.getPreferenceScreen());
        pickTime(5, 15);
        Preference days = e.currentFragment.findPreference("alarmDays");
        // Days 0 and 2 are Monday and Wednesday; the listener is called directly, as a user's
        // choice would call it.
        days.getOnPreferenceChangeListener().onPreferenceChange(days, Set.of("0", "2"));
        e.currentFragment.findPreference("alarmEnabled").performClick(e.currentFragment.getPreferenceScreen());
        e.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        shadowOf(a).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());

        AlarmPreference row = (AlarmPreference) alarms(a).getPreference(0);
        // The title shows the 24-hour form, so these settings have show24Hours on.
        assertEquals("05:15", row.getTitle());
        assertEquals("Mon, Wed", row.getSummary());
        assertTrue(row.isChecked());
    }
}
