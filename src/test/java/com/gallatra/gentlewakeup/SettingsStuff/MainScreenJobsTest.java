/*
 * Tests the main settings screen's navigation and link entries, and holds static helpers the other
 * settings tests reuse. start builds the main activity, optionally with a screen target. opened
 * clicks an entry and checks the screen it starts for a result. press taps a button on the newest
 * dialog. The target, written into the launch intent through AppContext, decides which entries the
 * screen builds. The static restrictedApp flag narrows them further and is cleared after every
 * test.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.ScreenTarget;
import core.AppContext;
import core.AppSettings;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * restrictedApp is static and changes which entries start builds, so it must not carry into
     * the next test.
     */
    @After
    public void resetFlags() {
        AppUtils.restrictedApp = false;
    }

    /**
     * A null target launches with a bare intent, as the launcher would. Otherwise the app's saved
     * context is loaded first, so only the screen target differs from a normal launch, and the
     * context is then written into the intent.
     */
    static AppSettingsActivity start(String target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSettingsActivity.class);
        if (target != null) {
            AppContext c = new AppContext();
            c.load(RuntimeEnvironment.getApplication());
            c.screenTarget = new ScreenTarget(target);
            c.writeToIntent(intent);
        }
        return Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
    }

    static void click(AppSettingsActivity a, String key) {
        a.settingsFragment.findPreference(key).performClick(a.settingsFragment.getPreferenceScreen());
    }

    /**
     * Every settings screen must be started with request code 0 and a "screenTarget" extra naming
     * it. getNextStartedActivityForResult takes the oldest unread start, so each click must be
     * matched with its own call, in order. The captured intent is returned so callers can launch
     * that screen exactly as it was asked for.
     */
    static ShadowActivity.IntentForResult opened(AppSettingsActivity a, String key, Class<?> screen, String target) {
        click(a, key);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        assertEquals(0, r.requestCode);
        assertEquals(target, ((ScreenTarget) r.intent.getSerializableExtra("screenTarget")).name);
        return r;
    }

    /**
     * Runs pending main-looper tasks after the click so that work the button posts has finished
     * before the caller asserts.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndReturnedSettingsReplace() {
        AppSettingsActivity a = start(null);
        opened(a, "backgroundSettings", BackgroundChooseActivity.class, "background");
        opened(a, "powerNapSettings", PowerNapEasyActivity.class, "powerNap");
        opened(a, "sleepTimerSettings", SleepTimerEasyActivity.class, "sleepTimer");
        opened(a, "lampSettings", LampSettingsActivity.class, "lamp");
        opened(a, "nightModeSettings", NightModeEasyActivity.class, "nightMode");
        ShadowActivity.IntentForResult general = opened(a, "generalSettings", GeneralSettingsActivity.class, "general");
        // Main was started without a target and must still have none after opening six screens:
        // targets go only into the intents it starts.
        assertNull(a.settingsFragment.appContext.screenTarget);
        // These three entries appear only under their matching target, so each is opened from a
        // main screen started with it.
        opened(start("weather"), "weatherSettings", WeatherEasyActivity.class, "weather");
        opened(start("workout"), "workoutSettings", WorkoutsSettingsActivity.class, "workout");
        opened(start("countdown"), "countdownSettings", CountdownListActivity.class, "countdown");

        // Launched with no extras, the lamp screen still sets its title. Backing out finishes with
        // RESULT_CANCELED, unlike the chooser, where back gives RESULT_OK.
        Activity lamp = Robolectric.buildActivity(LampSettingsActivity.class).setup().get();
        assertEquals("Lamp", lamp.getTitle());
        lamp.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lamp).getResultCode());

        AppSettings returned = new AppSettings();
        returned.show24Hours = false;
        // A RESULT_OK carrying "appSettings" replaces main's live settings. show24Hours is the
        // changed field, so reading it back proves the replacement happened.
        shadowOf(a).receiveResult(general.intent, Activity.RESULT_OK, new Intent().putExtra("appSettings", returned));
        assertFalse(a.settingsFragment.appContext.settings.show24Hours);
    }

    @Test
    public void entriesShownByTargetAndBuild() {
        AppSettingsActivity weather = start("weather");
        // A weather target hides the background and workout entries but keeps general settings. A
        // countdown target hides general settings, and with no target the unlock entry is absent.
        assertNull(weather.settingsFragment.findPreference("backgroundSettings"));
        assertNull(weather.settingsFragment.findPreference("workoutSettings"));
        assertNotNull(weather.settingsFragment.findPreference("generalSettings"));
        click(weather, "weatherAlexa");
        assertEquals("http://vendor.example/weather-skill", shadowOf(weather).getNextStartedActivity().getDataString());
        assertNull(start("countdown").settingsFragment.findPreference("generalSettings"));
        assertNull(start(null).settingsFragment.findPreference("unlock"));

        // restrictedApp removes these entries and cuts the alarms category to one child, not the
        // usual two. It adds a getGentleWakeup entry that opens the store listing.
        AppUtils.restrictedApp = true;
        AppSettingsActivity r = start(null);
        for (String key : new String[] { "backgroundSettings", "powerNapSettings", "videoDemo", "buyPremium" }) {
            assertNull(key, r.settingsFragment.findPreference(key));
        }
        assertEquals(1, r.settingsFragment.alarms.getPreferenceCount());
        Preference full = r.settingsFragment.findPreference("getGentleWakeup");
        assertEquals("Get the full app with alarms", full.getSummary());
        click(r, "getGentleWakeup");
        assertEquals("market://details?id=com.gallatra.gentlewakeup", shadowOf(r).getNextStartedActivity().getDataString());
    }

    @Test
    public void outsideLinksStartTheirIntents() {
        AppSettingsActivity a = start(null);
        // Each pair is an entry key and the data URI its ACTION_VIEW intent must carry. All are
        // clicked on one screen, and each getNextStartedActivity takes the intent its own click
        // started.
        String[][] links = {
                { "moreApps", "http://vendor.example/apps" },
                { "fiveStarRating", "market://details?id=com.gallatra.ramadan" },
                { "article", "http://vendor.example/article" },
                { "videoDemo", "http://vendor.example/video" },
                { "facebook", "http://facebook.com/sample.apps" },
                { "troubleshooting", "http://vendor.example/support/app-support" },
                { "vote", "http://vendor.example/vote" },
                { "translation", "http://vendor.example/translate" } };
        for (String[] link : links) {
            click(a, link[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }
        // Share starts a chooser intent. The ACTION_SEND intent sits in its EXTRA_INTENT, and the
        // text must contain the app's store link.
        click(a, "share");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.gallatra.ramadan"));
    }

    @Test
    public void feedbackSendsMailWithAlarmsAndSettings() {
        AppSettingsActivity a = start(null);
        click(a, "feedback");
        // Declining the feedback prompt must start nothing. Only the positive button builds the
        // mail.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, "feedback");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must include the version, the seeded 07:00 alarm and the settings written as
        // key=value text, such as the default batteryLowPercentage=10.
        assertTrue(body.contains("Version 1.0") && body.contains("07:00") && body.contains("batteryLowPercentage=10"));
    }

    @Test
    public void unlockWithoutPremiumShowsProNotice() {
        // In the restricted build without premium, unlock must only raise the pro-required toast
        // and leave noShowTextExtension unset.
        AppUtils.restrictedApp = true;
        AppSettingsActivity a = start(null);
        click(a, "unlock");
        assertEquals(a.getString(com.gallatra.ramadan.R.string.pro_required), ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.getPreferences(a).getBoolean("noShowTextExtension", false));
    }

    @Test
    public void resultCodeThreeSetsPickedValue() {
        AppSettingsActivity a = start(null);
        // Request code 3 is handled by the fragment itself, which stores the "value" extra as
        // pickedValue.
        a.settingsFragment.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("value", "picked"));
        assertEquals("picked", a.settingsFragment.appContext.settings.pickedValue);
    }
}
