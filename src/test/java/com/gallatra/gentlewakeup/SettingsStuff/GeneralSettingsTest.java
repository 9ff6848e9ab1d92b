/*
 * Covers the general settings screen, opened through the main screen's general entry so it
 * receives the same intent the app would send. Helpers find and click preferences on the screen's
 * fragment, or call a preference's change listener directly. Checks read the settings back with
 * AppSettings.load from the app's preferences, so a passing test shows the value was both applied
 * and saved. Static flags on AppUtils change which entries the screen builds, and resetFlags
 * clears them after every test.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.gallatra.ramadan.R;

import net.jayschwa.android.preference.SliderPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import core.AppSettings;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
    AppSettingsActivity main = MainScreenJobsTest.start(null);

    /**
     * limitedDevice and proVersion are static and outlive the test instance. Without this reset, a
     * test that sets them could change the entries later tests see.
     */
    @After
    public void resetFlags() {
        AppUtils.limitedDevice = false;
        AppUtils.proVersion = false;
    }

    /**
     * Returns the controller rather than the activity so a test can recreate the screen later.
     * setup has already run create, start and resume.
     */
    ActivityController<GeneralSettingsActivity> open() {
        ShadowActivity.IntentForResult r = MainScreenJobsTest.opened(main, "generalSettings", GeneralSettingsActivity.class, "general");
        return Robolectric.buildActivity(GeneralSettingsActivity.class, r.intent).setup();
    }

    static Preference find(GeneralSettingsActivity g, String key) {
        return g.settingsFragment.findPreference(key);
    }

    static void click(GeneralSettingsActivity g, String key) {
        find(g, key).performClick(g.settingsFragment.getPreferenceScreen());
    }

    /**
     * Bypasses the UI and returns the listener's own verdict: false means the app refused the
     * value.
     */
    static boolean change(Preference p, Object value) {
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    /**
     * Loads a fresh AppSettings from storage each call, so it shows what was saved, not what the
     * screen holds in memory.
     */
    AppSettings stored() {
        return AppSettings.load(AppUtils.getPreferences(main));
    }

    @Test
    public void switchesAndListsWriteTheirSettings() {
        // Registers two flash-capable cameras with LENS_FACING 0 and 1, giving the flash list ids
        // "0" and "1". 1 is LENS_FACING_BACK, which is why choosing "1" is expected to read "Back
        // camera (1)".
        CameraManager cameras = (CameraManager) main.getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i);
            shadowOf(cameras).addCamera(String.valueOf(i), c);
        }
        GeneralSettingsActivity g = open().get();
        // Each click toggles one switch. show24hours is expected to end off and the other three
        // on, so they start the other way round.
        for (String key : new String[] { "show24hours", "autoHideButtons", "lightUseBrightness", "soundUseSystemVolume" }) {
            click(g, key);
        }
        // clockInfo takes a set of item keys. A set holding only "battery" must turn on
        // clockInfo.battery and turn off clockInfo.date.
        change(find(g, "clockInfo"), new HashSet<>(Set.of("battery")));
        ListPreference flash = (ListPreference) find(g, "flashLightCameraId");
        change(flash, "1");
        AppSettings s = stored();
        assertFalse(s.show24Hours);
        assertTrue(s.autoHideButtons && s.lightUseBrightness && s.soundUseSystemVolume && s.clockInfo.battery && !s.clockInfo.date);
        assertEquals("1", s.flashLightCameraId);
        assertEquals("Back camera (1)", flash.getSummary());
        // Robolectric records every broadcast sent from the application. These changes must
        // include an ACTION_UPDATE_CLOCK broadcast so a running clock picks them up.
        assertTrue(shadowOf(main.getApplication()).getBroadcastIntents().stream().anyMatch(i -> AppUtils.ACTION_UPDATE_CLOCK.equals(i.getAction())));

        TwoStatePreference notification = (TwoStatePreference) find(g, "osNotification");
        // Without the permission, turning notifications on first requests POST_NOTIFICATIONS.
        // Answering with a denial must leave the switch off and unsaved, keep the sticky option
        // disabled, and show the enable-notifications toast.
        click(g, "osNotification");
        int code = shadowOf(g).getLastRequestedPermission().requestCode;
        String[] permission = { Manifest.permission.POST_NOTIFICATIONS };
        g.onRequestPermissionsResult(code, permission, new int[] { PackageManager.PERMISSION_DENIED });
        assertFalse(notification.isChecked() || stored().osNotification || find(g, "osNotificationSticky").isEnabled());
        assertEquals(g.getString(R.string.enable_notifications_first), ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the same click must turn the switch on, save it and
        // enable the sticky option.
        shadowOf(g.getApplication()).grantPermissions(permission);
        click(g, "osNotification");
        assertTrue(notification.isChecked() && stored().osNotification && find(g, "osNotificationSticky").isEnabled());
    }

    @Test
    public void limitedDeviceAndProVersionHideTheirEntries() {
        // With both flags set, these entries must be left out entirely, so findPreference gives
        // null, while the expert and notification entries remain.
        AppUtils.limitedDevice = true;
        AppUtils.proVersion = true;
        GeneralSettingsActivity g = open().get();
        for (String key : new String[] { "clockInfo", "show24hours", "sliderMinAlpha", "lightUseBrightness", "disableMethods", "flashLightCameraId" }) {
            assertNull(key, find(g, key));
        }
        assertNotNull(find(g, "expertSettings"));
        assertNotNull(find(g, "notification"));
    }

    @Test
    public void slidersPreviewAndStoreWithBrightnessKeptAcrossRecreation() {
        // This system brightness, 200, is the level the slider preview must restore when dragging
        // stops.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ActivityController<GeneralSettingsActivity> c = open();
        GeneralSettingsActivity g = c.get();
        click(g, "lightUseBrightness");
        SliderPreference off = (SliderPreference) find(g, "offAlpha");
        click(g, "offAlpha");
        // Reaches the dialog's SeekBar as the second child of the preview view's parent, so this
        // depends on that layout order.
        SeekBar bar = (SeekBar) ((ViewGroup) off.previewView.getParent()).getChildAt(1);
        // The offAlpha preview acts on the window at once. Progress 500 gives brightness 140/255
        // while dragging, and stopping the touch returns it to the system's 200/255.
        bar.setProgress(500);
        assertEquals(140 / 255f, g.getWindow().getAttributes().screenBrightness, 0.001);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(200 / 255f, g.getWindow().getAttributes().screenBrightness, 0.001);
        // Confirming is expected to store offAlpha 0.55 and offBrightness 140, and to show "55 %"
        // as the summary.
        MainScreenJobsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0.55f, stored().theme.offAlpha, 0.001);
        assertEquals(140, stored().offBrightness);
        assertEquals("55 %", off.getSummary());

        // The system level is changed to 50 before recreating, yet the new instance still reports
        // 200. The brightness read when the screen first opened is kept across recreation instead
        // of being read again.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 50);
        assertEquals(200, c.recreate().get().settingsFragment.settingsStore.getBrightness());
    }

    @Test
    public void methodsRefuseEmptyAndLockedChoices() {
        GeneralSettingsActivity g = open().get();
        Preference offBy = find(g, "alarmOffBy");
        // An empty set of alarm-off methods is refused with a toast, so at least one method must
        // stay selected.
        assertFalse(change(offBy, new HashSet<String>()));
        assertEquals(g.getString(R.string.select_one_option), ShadowToast.getTextOfLatestToast());
        // A valid set is accepted and saved as given.
        assertTrue(change(find(g, "snoozeBy"), new HashSet<>(Set.of("button", "swipe"))));
        assertEquals(Set.of("button", "swipe"), stored().snoozeBy);
        // Adding "shake" is refused and the stored value stays {"button"}. The refusal also starts
        // an activity for a result with request code 901, the code the premium screen gets
        // elsewhere in these tests.
        assertFalse(change(offBy, new HashSet<>(Set.of("button", "shake"))));
        assertEquals(Set.of("button"), stored().alarmOffBy);
        assertEquals(901, shadowOf(g).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void batteryLevelRoundedAndAdEntries() {
        GeneralSettingsActivity g = open().get();
        click(g, "batteryLowPercentage");
        // The number prompt's EditText is the first child of the dialog's custom view container,
        // and it opens with the default of 10.
        EditText input = (EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("10", input.getText().toString());
        // A fractional entry of 14.6 must be rounded to 15, not cut to 14, both in storage and in
        // the summary.
        input.setText("14.6");
        MainScreenJobsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(15, stored().batteryLowPercentage);
        assertTrue(find(g, "batteryLowPercentage").getSummary().toString().contains("15"));

        // The ad category is shown by default, and its remove-ads entry opens the premium screen
        // with request code 901.
        assertNotNull(find(g, "adCategory"));
        click(g, "removeAds");
        ShadowActivity.IntentForResult premium = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(PremiumPreferenceActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(901, premium.requestCode);
        // After consent is revoked and the stored data wiped, a new main screen must give its
        // first alarm no ad state.
        click(g, "consentRevocation");
        AppUtils.getPreferences(main).edit().clear().apply();
        assertNull(MainScreenJobsTest.start(null).settingsFragment.appContext.alarmManagement.alarms.get(0).adState);
    }
}
