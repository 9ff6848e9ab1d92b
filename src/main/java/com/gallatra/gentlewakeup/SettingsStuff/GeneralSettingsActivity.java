/*
 * Shows the general settings screen and writes each change into appContext.settings. The activity
 * shows GeneralSettingsFragment and then gives it a SettingsStore built from the content resolver
 * and any saved state; it writes that state back when the instance state is saved. In onCreate the
 * fragment loads the preference XML and copies each stored value into its widget. It then hides or
 * removes entries according to pro status, device limits, camera count and purchase state, and
 * attaches change listeners. Each listener writes its value into appContext.settings and calls
 * onSettingsChanged, and clock-related listeners also refresh the clock display. onCreate runs
 * updateSummaries last, because it reads every field.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.ramadan.R;

import utils.AppUtils;
import utils.ConsentHelper;
import utils.FloatValueListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.jayschwa.android.preference.SliderPreference;

import slider.SliderListener;

import display.SettingsStore;

import camera.CameraInfo;
import camera.CameraListHelper;

import core.BaseFragment;

public class GeneralSettingsActivity extends SettingsActivityBase {

    /**
     * Kept as a field so that onSaveInstanceState can reach the fragment's store.
     */
    GeneralSettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is attached after showFragment. The fragment's own code reads settingsStore
        // only inside the off-alpha slider callbacks, which run on user drags.
        showFragment(settingsFragment = new GeneralSettingsFragment(), savedInstanceState);
        // savedInstanceState is passed in so the store can pick up what saveState wrote into the
        // bundle.
        settingsFragment.settingsStore = new SettingsStore(getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the constructor call in onCreate, which receives this bundle again when the
        // activity is recreated.
        settingsFragment.settingsStore.saveState(outState);
    }

    public static class GeneralSettingsFragment extends BaseFragment {

        /**
         * These fields are read by updateSummaries and by the listeners, so each one must be
         * assigned before updateSummaries first runs.
         */
        SliderPreference infoAlphaSlider, offAlphaSlider, minAlphaSlider;
        SwitchPreference autoHideButtonsSwitch, osNotificationSwitch, lightBrightnessSwitch, soundSystemVolumeSwitch, osNotificationStickySwitch, show24HoursSwitch;
        ListPreference flashLightCameraList;
        Preference removeAdsPreference, batteryLowPreference;
        MultiSelectListPreference alarmOffBy, snoozeBy;

        public SettingsStore settingsStore;

        @Override
        public void updateSummaries() {

            String text;

            // Alphas are shown as whole percentages: an infoAlpha of 0.35 becomes 35, formatted as
            // "35 %", where "%%" prints a literal percent sign.
            infoAlphaSlider.setSummary(String.format("%.0f %%", appContext.settings.theme.infoAlpha * 100));
            offAlphaSlider.setSummary(String.format("%.0f %%", appContext.settings.theme.offAlpha * 100));
            minAlphaSlider.setSummary(String.format("%.0f %%", appContext.settings.minAlpha * 100));

            // Each switch summary has two sentences: the base text with ".\n" appended, followed
            // by one of two texts chosen by the stored flag.
            text = context.getString(R.string.useDeviceBrightness) + ".\n";
            if (appContext.settings.lightUseBrightness) {
                text = text + context.getString(R.string.max_brightness_possible);
            } else {
                text = text + context.getString(R.string.only_current_brightness);
            }
            lightBrightnessSwitch.setSummary(text);



            // This field is null when onCreate removed the camera list, and in that case no
            // summary is set.
            if (flashLightCameraList != null) {
                flashLightCameraList.setSummary(
                        AppUtils.getEntryForValue(
                                appContext.settings.flashLightCameraId,
                                flashLightCameraList.getEntries(),
                                flashLightCameraList.getEntryValues()
                        )
                );
            }

            // The sticky option can be changed only while OS notifications are on.
            osNotificationStickySwitch.setEnabled(appContext.settings.osNotification);

            text = context.getString(R.string.useSystemVolume) + ".\n";
            if (appContext.settings.soundUseSystemVolume) {
                text = text + context.getString(R.string.max_sound_possible);
            } else {
                text = text + context.getString(R.string.only_current_sound_possible);
            }
            soundSystemVolumeSwitch.setSummary(text);

            // The stored battery percentage is substituted into the localized format string.
            text = String.format(context.getString(R.string.switch_low_energy_alarm), appContext.settings.batteryLowPercentage);
            batteryLowPreference.setSummary(text);

            // Both multi-select summaries are built by AppUtils from the stored set and the
            // preference's own entries.
            alarmOffBy.setSummary(AppUtils.getSummaryForValues(appContext.settings.alarmOffBy, alarmOffBy));
            snoozeBy.setSummary(AppUtils.getSummaryForValues(appContext.settings.snoozeBy, snoozeBy));


        }
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // isPro is read once. When it is true, the clock info, 24-hour and minimum-alpha
            // entries are hidden and get no listener, though their widgets still receive the
            // stored values.
            boolean isPro = AppUtils.isProVersion();

            MultiSelectListPreference clockInfo = (MultiSelectListPreference) findPreference("clockInfo");
            // The stored clock info is converted to a set for the widget, and onClockInfoChanged
            // writes changes back with setFromSet.
            clockInfo.setValues(appContext.settings.clockInfo.toSet());
            if (isPro) {
                AppUtils.hidePreference(this, clockInfo);
            } else {
                AppUtils.setChangeListener(context, clockInfo, this::onClockInfoChanged);
            }

            show24HoursSwitch = (SwitchPreference) findPreference("show24hours");
            show24HoursSwitch.setChecked(appContext.settings.show24Hours);
            if (isPro) {
                AppUtils.hidePreference(this, show24HoursSwitch);
            } else {
                AppUtils.setChangeListener(context, show24HoursSwitch, this::onShow24HoursChanged);
            }

            infoAlphaSlider = (SliderPreference) findPreference("infoAlpha");
            // The info and off sliders have a minimum of 0.1; the minimum-alpha slider sets none.
            infoAlphaSlider.setMinValue(0.1f);
            infoAlphaSlider.setValue(appContext.settings.theme.infoAlpha);
            // While dragging, the preview's alpha follows the slider progress directly. Nothing is
            // stored until the change listener fires.
            infoAlphaSlider.sliderListener = new SliderListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaSlider.previewView.setAlpha(progress);
                }

                @Override
                public void onStopTracking() {

                }
            };
            infoAlphaSlider.setOnPreferenceChangeListener(this::onInfoAlphaChanged);
            AppUtils.setClickListener(context, infoAlphaSlider, this::onInfoAlphaClicked);


            offAlphaSlider = (SliderPreference) findPreference("offAlpha");
            offAlphaSlider.setMinValue(0.1f);
            offAlphaSlider.setValue(appContext.settings.theme.offAlpha);
            offAlphaSlider.sliderListener = new SliderListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    // Converts progress to a grey level by truncation: 0.5 gives 127.5, which is
                    // cut to 127, so the background becomes rgb(127,127,127). When
                    // lightUseBrightness is set, the same level is also pushed to settingsStore as
                    // a live preview.
                    int gray = (int) (255 * (double) progress);
                    view.setBackgroundColor(Color.rgb(gray, gray, gray));
                    if (appContext.settings.lightUseBrightness) {
                        settingsStore.setBrightness(gray);
                    }
                }

                @Override
                public void onStopTracking() {
                    // On release, this writes the value from getBrightness back through
                    // setBrightness and then applies it. It runs under the same flag that let the
                    // drag change the brightness.
                    if (appContext.settings.lightUseBrightness) {
                        settingsStore.setBrightness(settingsStore.getBrightness());
                        settingsStore.applyBrightness();
                    }
                }
            };
            offAlphaSlider.setOnPreferenceChangeListener(this::onOffAlphaChanged);
            AppUtils.setClickListener(context, offAlphaSlider, this::onOffAlphaClicked);

            minAlphaSlider = (SliderPreference) findPreference("sliderMinAlpha");
            // The value is set before the pro check, so even the hidden slider holds the stored
            // minimum alpha.
            minAlphaSlider.setValue(appContext.settings.minAlpha);
            if (isPro) {
                AppUtils.hidePreference(this, minAlphaSlider);
            } else {
                minAlphaSlider.sliderListener = new SliderListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                        // This only changes the preview colour; unlike the off-alpha slider, it
                        // never touches settingsStore.
                        int gray = (int) (255 * (double) progress);
                        view.setBackgroundColor(Color.rgb(gray, gray, gray));
                    }

                    @Override
                    public void onStopTracking() {

                    }
                };
                minAlphaSlider.setOnPreferenceChangeListener(this::onMinAlphaChanged);
                AppUtils.setClickListener(context, minAlphaSlider, this::onMinAlphaClicked);
            }

            flashLightCameraList = (ListPreference) findPreference("flashLightCameraId");
            CameraListHelper cameraListHelper = CameraListHelper.getInstance(context);
            if ((cameraListHelper.cameras.size() <= 1) || AppUtils.isLimitedDevice()) { // do not show on devices with only one flash light
                getPreferenceScreen().removePreference(flashLightCameraList);
                // The list is also removed when there are no cameras, or on a limited device.
                // Setting the field to null is what makes updateSummaries skip the camera summary.
                flashLightCameraList = null;
            } else {
                List<CharSequence> values = new ArrayList<>();
                List<CharSequence> names = new ArrayList<>();
                for (CameraInfo camera : cameraListHelper.cameras) {
                    values.add(camera.id);
                    names.add(camera.name);
                }
                // values and names are filled in the same loop, so each position pairs an id with
                // its name.
                flashLightCameraList.setEntryValues(values.toArray(new CharSequence[values.size()]));
                flashLightCameraList.setEntries(names.toArray(new CharSequence[names.size()]));
                // The entries are filled first so that the stored camera id can be matched against
                // them.
                flashLightCameraList.setValue(appContext.settings.flashLightCameraId);
                AppUtils.setChangeListener(context, flashLightCameraList, this::onFlashLightCameraChanged);
            }

            osNotificationSwitch = (SwitchPreference) findPreference("osNotification");
            osNotificationSwitch.setChecked(appContext.settings.osNotification);
            AppUtils.setChangeListener(context, osNotificationSwitch, this::onOsNotificationChanged);

            osNotificationStickySwitch = (SwitchPreference) findPreference("osNotificationSticky");
            osNotificationStickySwitch.setChecked(appContext.settings.osNotificationSticky);
            AppUtils.setChangeListener(context, osNotificationStickySwitch, this::onOsNotificationStickyChanged);

            autoHideButtonsSwitch = (SwitchPreference) findPreference("autoHideButtons");
            autoHideButtonsSwitch.setChecked(appContext.settings.autoHideButtons);
            AppUtils.setChangeListener(context, autoHideButtonsSwitch, this::onAutoHideChanged);

            lightBrightnessSwitch = (SwitchPreference) findPreference("lightUseBrightness");
            // On a limited device the switch is hidden without loading its checked state. The
            // change listener below is still attached in both cases.
            if (AppUtils.isLimitedDevice()) {
                AppUtils.hidePreference(this, lightBrightnessSwitch);
            } else {
                lightBrightnessSwitch.setChecked(appContext.settings.lightUseBrightness);
            }
            AppUtils.setChangeListener(context, lightBrightnessSwitch, this::onLightBrightnessChanged);


            soundSystemVolumeSwitch = (SwitchPreference) findPreference("soundUseSystemVolume");
            if (AppUtils.isSystemVolumeUnavailable()) {
                AppUtils.hidePreference(this, soundSystemVolumeSwitch);
            } else {
                soundSystemVolumeSwitch.setChecked(appContext.settings.soundUseSystemVolume);
                AppUtils.setChangeListener(context, soundSystemVolumeSwitch, this::onSoundVolumeChanged);
            }

            // The notification entry is hidden only when the device is limited and also lacks
            // notification support.
            if (AppUtils.isLimitedDevice() && (AppUtils.supportsNotifications() == false)) {
                AppUtils.hidePreference(this, findPreference("notification"));
            }

            removeAdsPreference = findPreference("removeAds");
            Preference consentRevocation = findPreference("consentRevocation");
            // Once ads have been removed, the whole ad category is removed, including
            // consentRevocation, so its click listener is set only in the other branch.
            if (appContext.settings.isPurchased(appContext.settings.purchaseInfo.removeAdsPurchase, AppUtils.getPurchaseKey(context))) {
                getPreferenceScreen().removePreference(findPreference("adCategory"));
            } else {
                AppUtils.setupPurchasePreference(removeAdsPreference, context, activity, appContext, 901, null, null);
                AppUtils.setClickListener(context, consentRevocation, this::onConsentRevocationClicked);
            }
            batteryLowPreference = findPreference("batteryLowPercentage");
            AppUtils.setClickListener(context, batteryLowPreference, this::onBatteryLowClicked);

            alarmOffBy = (MultiSelectListPreference)findPreference("alarmOffBy");
            alarmOffBy.setValues(appContext.settings.alarmOffBy);
            // The listener rejects an empty selection: it shows a toast and returns false, so the
            // preference keeps its previous set and the settings stay unchanged. At least one way
            // to turn the alarm off must therefore stay selected.
            AppUtils.setupProMultiSelect(alarmOffBy, false, context, activity, appContext, appContext.settings.lockedOptions, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    HashSet<String> val = (HashSet<String>) o;
                    if (val.isEmpty()) {
                        AppUtils.showToast(context.getString(R.string.select_one_option), context);
                        return false;
                    }
                    appContext.settings.alarmOffBy = val;
                    onSettingsChanged();
                    return true;
                }
            }, null);

            snoozeBy = (MultiSelectListPreference) findPreference("snoozeBy");
            snoozeBy.setValues(appContext.settings.snoozeBy);
            // Same rule as for alarmOffBy: an empty set is refused, so at least one snooze method
            // stays selected.
            AppUtils.setupProMultiSelect(snoozeBy, false, context, activity, appContext, appContext.settings.lockedOptions, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    HashSet<String> val = (HashSet<String>) o;
                    if (val.isEmpty()) {
                        AppUtils.showToast(context.getString(R.string.select_one_option), context);
                        return false;
                    }
                    appContext.settings.snoozeBy = val;
                    onSettingsChanged();
                    return true;
                }
            }, null);

            if (AppUtils.isLimitedDevice()) {
                AppUtils.hidePreference(this, findPreference("disableMethods"));
            }

            PreferenceCategory expertSettingsPreferenceCategory = (PreferenceCategory) findPreference("expertSettings");
            // The expert category is hidden only when the device is limited and the system volume
            // is also unavailable.
            if (AppUtils.isLimitedDevice() && AppUtils.isSystemVolumeUnavailable()) {
                AppUtils.hidePreference(this, expertSettingsPreferenceCategory);
            }

            // Runs last, after every field it reads has been assigned; flashLightCameraList may be
            // null here.
            updateSummaries();
        }

        private boolean onClockInfoChanged(Preference preference, Object o) {
            HashSet<String> val = (HashSet<String>) o;
            // Updates the existing clockInfo object in place instead of replacing it, then
            // refreshes the clock display, since the choice changes what the clock shows.
            appContext.settings.clockInfo.setFromSet(val);
            onSettingsChanged();
            AppUtils.updateClockDisplay(context);
            return true;
        }

        private boolean onShow24HoursChanged(Preference preference, Object o) {
            appContext.settings.show24Hours = (boolean)o;
            onSettingsChanged();
            AppUtils.updateClockDisplay(context);
            return true;
        }

        private boolean onInfoAlphaClicked(Preference preference) {
            infoAlphaSlider.previewView.setAlpha(appContext.settings.theme.infoAlpha);
            return true;
        }

        private boolean onOsNotificationChanged(Preference preference, Object newValue) {
            // The new value is stored before the permission answer arrives, and onSettingsChanged
            // is called in the result callback rather than here. Returning true lets the switch
            // show the new state at once.
            appContext.settings.osNotification = (boolean) newValue;
            AppUtils.requestNotificationPermission(context, activity, appContext.settings, null, (granted) -> onNotificationPermissionResult(newValue, granted));
            return true;
        }

        private void onNotificationPermissionResult(Object state, boolean granted) {
            // The setting is reverted only on API 33 or later, and only when the user turned it on
            // and permission was denied. Turning the switch off, or running on an older API, keeps
            // the value. In every case onSettingsChanged runs afterwards.
            if ((Build.VERSION.SDK_INT >= 33) && (granted == false) && ((boolean)state == true)) {
                // Permission not granted: turn the setting and the switch back off and tell the user.
                appContext.settings.osNotification = false;
                osNotificationSwitch.setChecked(appContext.settings.osNotification);
                AppUtils.showToast(context.getString(R.string.enable_notifications_first), context);
            }
            onSettingsChanged();
        }

        private boolean onFlashLightCameraChanged(Preference preference, Object newValue) {
            appContext.settings.flashLightCameraId = (String)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onMinAlphaChanged(Preference preference, Object newValue) {
            appContext.settings.minAlpha = (float)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onOffAlphaClicked(Preference preference) {
            // Shows the stored off alpha in the preview, using the same truncating grey as the
            // drag: 0.5 gives 127.
            double val = appContext.settings.theme.offAlpha;
            int gray = (int) (255 * val);
            offAlphaSlider.previewView.setBackgroundColor(Color.rgb(gray, gray, gray));
            return true;
        }

        private boolean onOffAlphaChanged(Preference preference, Object newValue) {
            appContext.settings.theme.offAlpha = (float)newValue;
            // offBrightness is rounded rather than truncated, on a scale of 0 to 255 for alpha 0
            // to 1. For example, 0.5 gives 127.5, which rounds to 128, one more than the 127 shown
            // by the slider preview.
            appContext.settings.offBrightness = (int) Math.round(255 * (double)appContext.settings.theme.offAlpha);
            onSettingsChanged();
            return true;
        }

        private boolean onInfoAlphaChanged(Preference preference, Object newValue) {
            appContext.settings.theme.infoAlpha = (float)newValue;
            onSettingsChanged();
            // Info alpha also refreshes the clock display; the off-alpha change does not.
            AppUtils.updateClockDisplay(context);
            return true;
        }

        private boolean onSoundVolumeChanged(Preference preference, Object newValue) {
            appContext.settings.soundUseSystemVolume = (boolean)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onLightBrightnessChanged(Preference preference, Object newValue) {
            appContext.settings.lightUseBrightness = (boolean)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onAutoHideChanged(Preference preference, Object newValue) {
            appContext.settings.autoHideButtons = (boolean)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onOsNotificationStickyChanged(Preference preference, Object newValue) {
            appContext.settings.osNotificationSticky = (boolean)newValue;
            onSettingsChanged();
            return true;
        }

        private boolean onMinAlphaClicked(Preference preference) {
            // Shows the stored minimum alpha as grey, using the same truncation as the drag
            // preview.
            int gray = (int) (255 * (double) appContext.settings.minAlpha);
            minAlphaSlider.previewView.setBackgroundColor(Color.rgb(gray, gray, gray));
            return true;
        }

        private boolean onConsentRevocationClicked(Preference preference) {
            ConsentHelper.revokeConsent(activity);
            return true;
        }

        private boolean onBatteryLowClicked(Preference preference) {
            // The dialog starts with the current percentage. The entered value is rounded to a
            // whole number, so 14.6 becomes 15, and it is saved only once onValue runs. The method
            // returns false.
            AppUtils.showNumberInput(context, context.getString(R.string.enter_number), String.valueOf(appContext.settings.batteryLowPercentage), false, false, new FloatValueListener() {
                @Override
                public void onValue(float value) {
                    appContext.settings.batteryLowPercentage = Math.round(value);
                    onSettingsChanged();
                }
            });
            return false;
        }


    }

}
