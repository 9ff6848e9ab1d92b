/*
 * Exercises the background chooser the way the main settings screen opens it. Each test builds the
 * main activity, clicks its background entry to capture the intent it starts, and launches the
 * chooser with that intent, so the chooser gets the same screen target and settings the app would
 * send. Tests then drive the chooser's current fragment with preference clicks and dialog buttons.
 * They read the outcome from the result intent's "appSettings" extra, from the stored preferences,
 * or by feeding the result back to the main screen.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;

import com.gallatra.ramadan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import core.AppSettings;
import core.ThemeSettings;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BackgroundChooserTest {
    /**
     * JUnit builds a new instance for each test, so these initialisers give every test a fresh
     * main screen and chooser. Their order matters, because the chooser is launched with the
     * intent captured from main.
     */
    AppSettingsActivity main = MainScreenJobsTest.start(null);
    ShadowActivity.IntentForResult opened = MainScreenJobsTest.opened(main, "backgroundSettings", BackgroundChooseActivity.class, "background");
    BackgroundChooseActivity chooser = Robolectric.buildActivity(BackgroundChooseActivity.class, opened.intent).setup().get();

    Preference entry(String key) {
        return chooser.currentFragment.findPreference(key);
    }

    void click(String key) {
        entry(key).performClick(chooser.currentFragment.getPreferenceScreen());
    }

    /**
     * Reads the theme from the AppSettings the chooser put in its result, so it is only valid
     * after the chooser has set a result.
     */
    ThemeSettings returnedTheme() {
        return ((AppSettings) shadowOf(chooser).getResultIntent().getSerializableExtra("appSettings")).theme;
    }

    @Test
    public void freeThemeConfirmedIsStoredAndReturned() {
        assertEquals(chooser.getString(R.string.current_theme), entry("sunrise").getSummary());
        click("theme_blue");
        // Cancelling the confirmation must leave the chooser open. The second click shows that the
        // dialog comes back, and that only the positive button commits the theme.
        MainScreenJobsTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(chooser.isFinishing());
        click("theme_blue");
        MainScreenJobsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("theme_blue", returnedTheme().key);
        assertEquals("theme_blue", AppSettings.load(AppUtils.getPreferences(chooser)).theme.key);
        // Passing the chooser's result back to main checks that main takes the returned theme into
        // its live settings, expecting accent colour 0xFF0067B2.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(0xFF0067B2, main.settingsFragment.appContext.settings.theme.accentColor);
    }

    @Test
    public void lockedThemeOpensPremiumScreenAndSelectionShowsProNotice() {
        // A locked theme carries the premium summary instead of the current-theme marker. Clicking
        // it starts the premium screen for a result, not a confirmation dialog.
        assertEquals(chooser.getString(R.string.premium_summary), entry("theme_river").getSummary());
        click("theme_river");
        ShadowActivity.IntentForResult premium = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(PremiumPreferenceActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(901, premium.requestCode);
        ThemeSettings river = new ThemeSettings();
        river.key = "theme_river";
        ((BackgroundChooseActivity.BackgroundThemeFragment) chooser.currentFragment).onThemeSelected(river);
        assertEquals(chooser.getString(R.string.pro_required), ShadowToast.getTextOfLatestToast());
        chooser.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void badgeHasItsWidthAndContrastSunriseKeepsShadow() {
        // Giving the layered icon 96x96 bounds resizes its badge layer, which is expected to be 48
        // wide, half the icon, and 16 high.
        LayerDrawable icon = (LayerDrawable) entry("theme_blue").getIcon();
        icon.setBounds(0, 0, 96, 96);
        assertEquals(48, icon.getDrawable(1).getBounds().width());
        assertEquals(16, icon.getDrawable(1).getBounds().height());
        // Confirming the sunrise contrast entry must return a theme with textShadow turned on.
        click("sunriseContrast");
        MainScreenJobsTest.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(returnedTheme().textShadow);
    }
}
