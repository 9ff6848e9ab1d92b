/*
 * Builds the main settings screen: a host activity shows one preference fragment that lists the
 * alarms and links to the feature settings screens, the about entries and billing. What the
 * fragment shows is set in onCreate by the shared appContext.screenTarget: with no target it lists
 * the general feature entries, and with a target it mostly lists only that feature's entry. Most
 * taps go through runWithScreenTarget, which swaps in a target while a sub-screen is launched and
 * then puts the old one back. Results come back through onActivityResult, chosen by request code.
 * When billing setup finishes, a chain of callbacks loads the store details and the owned items on
 * the UI thread and reports purchases that have expired.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.Alarm;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEditorLauncher;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownListActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutsSettingsActivity;
import com.gallatra.ramadan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import results.ResultHolder;

import helpers.AddAlarmPreference;
import helpers.AlarmPreference;
import utils.AppUtils;
import helpers.UnlockCallback;

import billing.BillingListener;
import billing.SettingsCallbacks;

import java.util.List;

import common.ConfirmAction;
import common.Logger;
import common.ScreenTarget;

import ads.AdManager;

import adapi.AdCallback;
import adapi.AdState;

import core.AppSettings;
import core.BaseFragment;

import alarmedit.AlarmEditData;

/**
 * Host activity whose only job is to create the settings fragment and hand it to the base class
 * for display.
 */
public class AppSettingsActivity extends SettingsActivityBase {
    /**
     * Kept so the activity holds a reference to the fragment it created in onCreate.
     */
    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.instance.log("", "AppSettingsActivity OnCreate Start");
        super.onCreate(savedInstanceState);
        // A new fragment is made on every onCreate, and savedInstanceState is passed to
        // showFragment along with it.
        this.settingsFragment = new SettingsFragment();
        showFragment(this.settingsFragment, savedInstanceState);
        Logger.instance.log("", "AppSettingsActivity OnCreate End");
    }

    /**
     * Preference fragment for the settings screen. It is its own billing listener, so the
     * BillingClient built in onCreate reports both purchase updates and setup results back to it.
     */
    public static class SettingsFragment extends BaseFragment implements BillingListener, SettingsCallbacks {
        /**
         * Created and connected in onCreate, and ended in onDestroy only if it is still ready;
         * every billing fetch in the chain below uses this one client.
         */
        BillingClient billingClient;
        /**
         * The "settings" category from the XML; feature entries are removed from it depending on
         * the screen target and the restricted-app flag.
         */
        PreferenceCategory settings;
        /**
         * Holds one saved target only, so runWithScreenTarget calls must not nest: an inner call
         * would overwrite the slot, and the outer call would then restore the wrong value.
         */
        ScreenTarget savedScreenTarget;
        /**
         * The alarms category, rebuilt by updateAlarmList; it stays null until onCreate looks it
         * up.
         */
        PreferenceCategory alarms = null;
        /**
         * Kept because updateTitles rewrites its title to include the version text.
         */
        PreferenceCategory about = null;
        Preference doAlexa = null;
        Preference doGetGentleWakeup = null;
        PreferenceCategory askLike = null;
        Preference vote = null;
        Preference doUnlock = null;
        FirebaseAnalytics analytics = null;
        /**
         * Used once in onCreate, and only when the first alarm has no ad state yet.
         */
        AdManager adManager = new AdManager();

        /**
         * Final step of the ad callback chain; without consent the result is dropped and nothing
         * is saved.
         */
        private void applyAdState(boolean adConsent, AdState lastAd) {
            if (adConsent) {
                // Stores the ad state on the first alarm only, so the alarm list must not be empty
                // here.
                this.appContext.alarmManagement.alarms.get(0).adState = lastAd;
                saveAndRefresh();
            }
        }

        /**
         * Called back by AppUtils.checkAlarmChange once it has judged the toggle. A false flag
         * saves the new enabled value and updates the alarm. A true flag resets the checkbox to
         * the alarm's stored enabled value, so the tap is undone on screen.
         */
        private void onAlarmToggled(Preference pref, Object newValue, boolean premium) {
            if (!premium) {
                AlarmPreference p = (AlarmPreference) pref;
                // The preference change value is a Boolean here because AlarmPreference is
                // checkable; the alarm object is changed in place, which is the same instance held
                // in alarmManagement.
                p.alarm.enabled = (Boolean) newValue;
                SharedPreferences prefs = AppUtils.getPreferences(this.context);
                SharedPreferences.Editor e = prefs.edit();
                // The whole alarm list is written, not just this alarm, and apply() stores it
                // without blocking the UI thread.
                this.appContext.alarmManagement.save(e);
                e.apply();
                AlarmEditData data = new AlarmEditData();
                data.alarm = p.alarm;
                // indexOf finds the position in the unsorted alarms list, not in the sorted
                // display order; it gives -1 if the alarm is no longer in the list.
                data.index = this.appContext.alarmManagement.alarms.indexOf(data.alarm);
                AppUtils.updateAlarm(this.context, this.appContext, data);
                return;
            }
            AlarmPreference p2 = (AlarmPreference) pref;
            p2.setChecked(p2.alarm.enabled);
        }

        /**
         * Handler for the "+" entry. It starts with an empty AlarmEditData and opens the alarm
         * chooser under the alarm target; the chooser's result returns as request code 4.
         */
        private void onAddAlarmClick(View view) {
            final AlarmEditData data = new AlarmEditData();
            runWithScreenTarget(this.appContext.settings.alarmTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openAlarmChooser(data);
                }
            });
        }

        /**
         * Saves, then refreshes the whole screen, then rebuilds the alarm list so the titles and
         * summaries show the saved state.
         */
        private void saveAndRefresh() {
            SharedPreferences prefs = AppUtils.getPreferences(this.context);
            SharedPreferences.Editor e = prefs.edit();
            this.appContext.alarmManagement.save(e);
            e.apply();
            refresh();
            updateAlarmList();
        }

        /**
         * Runs on the UI thread at the end of the billing chain. Here ownedInApps are the owned
         * products, purchases are the owned subscriptions, and items are the subscription details
         * that onSubscriptionDetailsLoaded received.
         */
        private void showExpiredPurchases(List ownedInApps, List purchases, List items) {
            // Owned products are handled before owned subscriptions, both with the same client and
            // analytics.
            handleOwnedPurchases(ownedInApps, this.billingClient, this.analytics);
            handleOwnedPurchases(purchases, this.billingClient, this.analytics);
            Logger.instance.log("InApp", "ownedSubscriptions: " + AppUtils.getSkus(purchases));
            Logger.instance.log("InApp", "ownedProducts: " + AppUtils.getSkus(ownedInApps));
            SharedPreferences prefs = AppUtils.getPreferences(this.context);
            // Checks the known purchases stored in settings against the subscription SKUs that are
            // owned now; the result is a text listing of the expired ones, empty when none are
            // expired.
            String items2 = AppUtils.findExpiredPurchases(this.appContext, prefs, this.appContext.settings.knownPurchases, AppUtils.getSkus(purchases), items);
            // The dialog is shown only when something expired; its OK button just closes it.
            if (!items2.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                String storyDialogMessage = this.context.getString(R.string.expired_purchase) + "\n" + items2 + "\n" + this.context.getString(R.string.renew_purchase);
                Logger.instance.log("InApp", storyDialogMessage);
                builder.setMessage(storyDialogMessage);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // Purchases are synced whether or not the dialog was shown; the final argument is
            // passed as null.
            AppUtils.syncPurchases(this.billingClient, this.appContext.settings, this.context, this.activity, null);
        }

        /**
         * Third link in the billing chain. Only the subscription details are passed on to the
         * owned-subscriptions query; the product list loaded here is not passed on.
         */
        private void onProductDetailsLoaded(List details, BillingResult billingResult, List products) {
            // 0 is BillingResponseCode.OK; any other code ends the chain silently at this step.
            if (billingResult.getResponseCode() == 0) {
                AppUtils.fetchOwnedSubscriptions(this.billingClient, (result, subscriptions) -> queryOwnedProducts(details, result, subscriptions));
            }
        }

        /**
         * Second link: subscription details have loaded, and if the result is OK, product details
         * are fetched next.
         */
        private void onSubscriptionDetailsLoaded(BillingResult billingResult, List details) {
            if (billingResult.getResponseCode() == 0) {
                AppUtils.fetchProductDetails(this.billingClient, this.appContext.settings, (result, products) -> onProductDetailsLoaded(details, result, products));
            }
        }

        /**
         * Shared entry point for editing an alarm, both for a tap on an alarm and after a new
         * alarm is chosen. The editor runs under the alarm target and reports back with request
         * code 2.
         */
        public void openAlarmEditor(Alarm alarm, int index, boolean quick) {
            AlarmEditData data = new AlarmEditData();
            data.alarm = alarm;
            data.index = index;
            data.quick = quick;
            runWithScreenTarget(this.appContext.settings.alarmTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openAlarmEasyEditor(data);
                }
            });
        }

        /**
         * Rebuilds the alarm category from scratch, so it can be called again after any change
         * without adding duplicates. It expects onCreate to have set alarms first, or the
         * removeAll call throws.
         */
        public void updateAlarmList() {
            Logger.instance.log("", "updateAlarmList Begin, alarms!=null " + (this.alarms != null));
            this.alarms.removeAll();
            // Entries follow getSortedAlarms order. The click and toggle handlers find the real
            // list position again with indexOf, so display order and storage order can differ.
            for (Alarm alarm : this.appContext.alarmManagement.getSortedAlarms()) {
                AlarmPreference p = new AlarmPreference(this.context);
                p.setTitle(AppUtils.getAlarmTitle(this.context, alarm, this.appContext.settings));
                String days = AppUtils.getDaysText(this.context, alarm);
                p.setSummary(AppUtils.getAlarmSummary(this.context, this.appContext.settings, alarm, days));
                p.alarm = alarm;
                p.setChecked(alarm.enabled);
                // A toggle goes through onAlarmPreferenceChange, which always returns true, so the
                // checkbox change is accepted at once; onAlarmToggled may reset it later.
                AppUtils.setChangeListener(this.context, p, new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference p2, Object newValue) {
                        return SettingsFragment.this.onAlarmPreferenceChange(p2, newValue);
                    }
                });
                p.clickListener = alarmPreference -> SettingsFragment.this.onAlarmPreferenceClick(alarmPreference);
                this.alarms.addPreference(p);
            }
            // The "+" entry is built every time but only added in the unrestricted app, and it
            // always comes after the alarms.
            AddAlarmPreference p2 = new AddAlarmPreference(this.context, "+", true, view -> SettingsFragment.this.onAddAlarmClick(view));
            if (!AppUtils.isRestrictedApp()) {
                this.alarms.addPreference(p2);
            }
            Logger.instance.log("", "updateAlarmList End");
        }

        // Runs the action with the given screen target set, then restores the previous one.
        void runWithScreenTarget(ScreenTarget target, ConfirmAction action) {
            // The current target is saved before it is replaced, so the action's code sees the new
            // target in appContext.
            this.savedScreenTarget = this.appContext.screenTarget;
            this.appContext.screenTarget = target;
            action.run();
            // The target is put back right after the action returns. Anything the action starts
            // later, such as an activity result, sees the restored target and not the one set
            // here.
            this.appContext.screenTarget = this.savedScreenTarget;
        }

        @Override
        public void onPurchasesUpdated(final BillingResult responseCode, final List<Purchase> inapps) {
            // Purchase updates that arrive while the fragment is not resumed are dropped here.
            if (isResumed()) {
                handlePurchaseUpdate(responseCode, inapps, this.billingClient, this.analytics);
            }
        }

        @Override
        public void onActivityResult(int requestCode, final int resultCode, final Intent result) {
            Logger.instance.log("", "SettingsFragment onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data != null " + (result != null));
            // A cancelled or other result leaves all state unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // Request code 4 is the one openAlarmChooser passes. The chosen alarm is read,
                // appended, stored, and then opened at once in the editor.
                if (requestCode == 4) {
                    AlarmEditData data = new AlarmEditData();
                    // The current target is passed in, so the intent is read with the screen
                    // target unchanged.
                    runWithScreenTarget(this.appContext.screenTarget, new ConfirmAction() {
                        @Override
                        public void run() {
                            data.readFrom(result);
                        }
                    });
                    // The new alarm goes at the end of the list, so its index is size minus one.
                    // For example, with 3 alarms already saved the new one gets index 3.
                    this.appContext.alarmManagement.alarms.add(data.alarm);
                    data.index = this.appContext.alarmManagement.alarms.size() - 1;
                    AppUtils.updateAlarm(this.context, this.appContext, data);
                    // quick is true only on this path, where an alarm that was just chosen goes
                    // straight into the editor; that editor's result later comes back as request
                    // code 2.
                    openAlarmEditor(data.alarm, this.appContext.alarmManagement.alarms.size() - 1, true);
                    return;
                }
                // Request code 2 comes from openAlarmEasyEditor. appContext reads its state back
                // from the intent, then the list is rebuilt before the rest of the screen is
                // refreshed.
                if (requestCode == 2) {
                    runWithScreenTarget(this.appContext.screenTarget, new ConfirmAction() {
                        @Override
                        public void run() {
                            SettingsFragment.this.appContext.readFromIntent(result, SettingsFragment.this.context);
                        }
                    });
                    updateAlarmList();
                    refresh();
                    return;
                }
                // Of the non-zero codes, only 2, 3 and 4 change anything; any other code, such as
                // 901 from the premium screen, returns without changes.
                if (requestCode != 0) {
                    if (requestCode == 3) {
                        final ResultHolder holder = new ResultHolder();
                        runWithScreenTarget(this.appContext.screenTarget, new ConfirmAction() {
                            @Override
                            public void run() {
                                holder.readFrom(result);
                            }
                        });
                        // Only the value from the holder is kept; it is stored in settings as
                        // pickedValue.
                        this.appContext.settings.pickedValue = holder.value;
                        refresh();
                        return;
                    }
                    return;
                }
                // Request code 0 is used by every feature settings screen opened with
                // openActivity(0, ...). Their result replaces the whole AppSettings object with
                // the serialized copy under "appSettings", so that extra must be present.
                this.appContext.settings = (AppSettings) result.getSerializableExtra("appSettings");
                refresh();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            Logger.instance.log("", "SettingsFragment OnCreate Start");
            super.onCreate(savedInstanceState);
            this.analytics = FirebaseAnalytics.getInstance(this.context);
            // The XML must be loaded before any findPreference call below, because each lookup
            // depends on it.
            addPreferencesFromResource(R.xml.pref_settings);
            this.about = (PreferenceCategory) findPreference("about");
            this.askLike = (PreferenceCategory) findPreference("askLike");
            this.settings = (PreferenceCategory) findPreference("settings");
            this.alarms = (PreferenceCategory) findPreference("alarms");
            Preference settingsPref1 = findPreference("generalSettings");
            // General settings are hidden only when the screen target matches the countdown
            // target. For example, with the weather target set, general settings stays, the power
            // nap, sleep timer, lamp, night mode and background entries go, and weather and Alexa
            // appear.
            if (this.appContext.screenTarget != null && this.appContext.screenTarget.name.equalsIgnoreCase(this.appContext.settings.countdownTarget.name)) {
                AppUtils.hidePreference(this, settingsPref1);
            } else {
                AppUtils.setClickListener(this.context, settingsPref1, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onGeneralSettingsClick(p);
                    }
                });
            }
            Preference settingsPref = findPreference("backgroundSettings");
            // These five entries (background, power nap, sleep timer, lamp, night mode) appear
            // only on the full screen with no target, and never in the restricted app.
            if (AppUtils.isRestrictedApp() || this.appContext.screenTarget != null) {
                AppUtils.hidePreference(this, settingsPref);
            } else {
                AppUtils.setClickListener(this.context, settingsPref, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onBackgroundSettingsClick(p);
                    }
                });
            }
            Preference settingsPref2 = findPreference("powerNapSettings");
            if (AppUtils.isRestrictedApp() || this.appContext.screenTarget != null) {
                this.settings.removePreference(settingsPref2);
            } else {
                AppUtils.setClickListener(this.context, settingsPref2, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onPowerNapClick(p);
                    }
                });
            }
            Preference settingsPref3 = findPreference("sleepTimerSettings");
            if (AppUtils.isRestrictedApp() || this.appContext.screenTarget != null) {
                this.settings.removePreference(settingsPref3);
            } else {
                AppUtils.setClickListener(this.context, settingsPref3, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onSleepTimerClick(p);
                    }
                });
            }
            Preference settingsPref4 = findPreference("lampSettings");
            if (AppUtils.isRestrictedApp() || this.appContext.screenTarget != null) {
                this.settings.removePreference(settingsPref4);
            } else {
                AppUtils.setClickListener(this.context, settingsPref4, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onLampClick(p);
                    }
                });
            }
            Preference settingsPref5 = findPreference("nightModeSettings");
            if (AppUtils.isRestrictedApp() || this.appContext.screenTarget != null) {
                this.settings.removePreference(settingsPref5);
            } else {
                AppUtils.setClickListener(this.context, settingsPref5, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onNightModeClick(p);
                    }
                });
            }
            Preference settingsPref6 = findPreference("weatherSettings");
            // Weather, workout and countdown work the other way round: each appears only when the
            // screen target's name matches that feature's target, compared without case.
            if (this.appContext.screenTarget != null && this.appContext.screenTarget.name.equalsIgnoreCase(this.appContext.settings.weatherTarget.name)) {
                AppUtils.setClickListener(this.context, settingsPref6, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onWeatherClick(p);
                    }
                });
            } else {
                this.settings.removePreference(settingsPref6);
            }
            Preference settingsPref7 = findPreference("workoutSettings");
            if (this.appContext.screenTarget != null && this.appContext.screenTarget.name.equalsIgnoreCase(this.appContext.settings.workoutTarget.name)) {
                AppUtils.setClickListener(this.context, settingsPref7, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onWorkoutClick(p);
                    }
                });
            } else {
                this.settings.removePreference(settingsPref7);
            }
            Preference settingsPref8 = findPreference("countdownSettings");
            if (this.appContext.screenTarget != null && this.appContext.screenTarget.name.equalsIgnoreCase(this.appContext.settings.countdownTarget.name)) {
                AppUtils.setClickListener(this.context, settingsPref8, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onCountdownClick(p);
                    }
                });
            } else {
                this.settings.removePreference(settingsPref8);
            }
            // The summary is set before the visibility check. The entry is clickable only in the
            // restricted app and is hidden everywhere else.
            this.doGetGentleWakeup = findPreference("getGentleWakeup");
            this.doGetGentleWakeup.setSummary(AppUtils.getGentleWakeupSummary(this.context));
            if (AppUtils.isRestrictedApp()) {
                AppUtils.setClickListener(this.context, this.doGetGentleWakeup, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        SettingsFragment.this.onGetGentleWakeupClick(p);
                        return true;
                    }
                });
            } else {
                AppUtils.hidePreference(this, this.doGetGentleWakeup);
            }
            this.doAlexa = findPreference("weatherAlexa");
            if (this.appContext.screenTarget != null && this.appContext.screenTarget.name.equalsIgnoreCase(this.appContext.settings.weatherTarget.name)) {
                AppUtils.setClickListener(this.context, this.doAlexa, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        return SettingsFragment.this.onWeatherAlexaClick(p);
                    }
                });
            } else {
                AppUtils.hidePreference(this, this.doAlexa);
            }
            Preference p = findPreference("facebook");
            AppUtils.setClickListener(this.context, p, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p2) {
                    return SettingsFragment.this.onFacebookClick(p2);
                }
            });
            Preference p2 = findPreference("videoDemo");
            if (AppUtils.isRestrictedApp()) {
                this.about.removePreference(p2);
            } else {
                AppUtils.setClickListener(this.context, p2, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p3) {
                        return SettingsFragment.this.onVideoDemoClick(p3);
                    }
                });
            }
            Preference p3 = findPreference("buyPremium");
            if (AppUtils.isRestrictedApp()) {
                this.askLike.removePreference(p3);
            } else {
                AppUtils.setClickListener(this.context, p3, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p4) {
                        return SettingsFragment.this.onBuyPremiumClick(p4);
                    }
                });
            }
            // Read once when the fragment is created; onUnlockClick sets it to true, and from then
            // on the unlock entry is hidden when this screen is built.
            boolean noShowTextExtension = AppUtils.getPreferences(this.context).getBoolean("noShowTextExtension", false);
            Preference p4 = findPreference("moreApps");
            AppUtils.setClickListener(this.context, p4, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p5) {
                    return SettingsFragment.this.onMoreAppsClick(p5);
                }
            });
            Preference p5 = findPreference("share");
            AppUtils.setClickListener(this.context, p5, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p6) {
                    return SettingsFragment.this.onShareClick(p6);
                }
            });
            Preference p6 = findPreference("fiveStarRating");
            AppUtils.setClickListener(this.context, p6, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p7) {
                    return SettingsFragment.this.onFiveStarClick(p7);
                }
            });
            Preference p7 = findPreference("article");
            AppUtils.setClickListener(this.context, p7, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p8) {
                    return SettingsFragment.this.onArticleClick(p8);
                }
            });
            Preference p8 = findPreference("feedback");
            if (AppUtils.isRestrictedApp() && !AppUtils.hasAlarmFeature()) {
                AppUtils.hidePreference(this, p8);
            } else {
                AppUtils.setClickListener(this.context, p8, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p9) {
                        return SettingsFragment.this.onFeedbackClick(p9);
                    }
                });
            }
            this.vote = findPreference("vote");
            if (AppUtils.votingEnabled) {
                AppUtils.setClickListener(this.context, this.vote, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p9) {
                        return SettingsFragment.this.onVoteClick(p9);
                    }
                });
            } else {
                this.askLike.removePreference(this.vote);
            }
            // Translation setup gets the "askLike" group, the same category the buy-premium and
            // vote entries are removed from.
            AppUtils.setupTranslation(this, this.context, "translation", (PreferenceGroup) findPreference("askLike"));
            Preference p9 = findPreference("troubleshooting");
            AppUtils.setClickListener(this.context, p9, new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference p10) {
                    return SettingsFragment.this.onTroubleshootingClick(p10);
                }
            });
            this.doUnlock = findPreference("unlock");
            // Unlock is offered only in the restricted app, and only while the flag is still
            // false.
            if (AppUtils.isRestrictedApp() && !noShowTextExtension) {
                AppUtils.setClickListener(this.context, this.doUnlock, new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p10) {
                        return SettingsFragment.this.onUnlockClick(p10);
                    }
                });
            } else {
                AppUtils.hidePreference(this, this.doUnlock);
            }
            refresh();
            // Java reads this as (not restricted and no target) or hasAlarmFeature. So an
            // unrestricted app with a target set still lists alarms if hasAlarmFeature is true.
            if (!AppUtils.isRestrictedApp() && this.appContext.screenTarget == null || AppUtils.hasAlarmFeature()) {
                updateAlarmList();
            } else {
                // The category is removed from the screen, but the alarms field still points to
                // it.
                getPreferenceScreen().removePreference(this.alarms);
            }
            // The fragment is the purchase listener. enablePendingPurchases is called before build
            // because the billing library expects it for pending purchases.
            this.billingClient = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
            // Passing this as the state listener is what starts the chain in
            // onBillingSetupFinished.
            this.billingClient.startConnection(this);
            AppUtils.syncInBackground(this.context, this.appContext.alarmManagement, this.appContext.syncData, this.appContext.settings, true, false);
            // Loads an ad only while the first alarm has no ad state; once applyAdState stores one
            // and saves, later creations skip this.
            if (this.appContext.alarmManagement.alarms.get(0).adState == null) {
                AdCallback adCallback = new AdCallback() {
                    @Override
                    public void onResult(AdState state, boolean adConsent, boolean onFailed) {
                        SettingsFragment.this.onAdResult(state, adConsent, onFailed);
                    }
                };
                this.adManager.load(adCallback, this.activity, this.context, this.activity, null, true, true);
            }
            Logger.instance.log("", "SettingsFragment OnCreate End");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The connection is ended only if the client still reports ready.
            if (this.billingClient != null && this.billingClient.isReady()) {
                this.billingClient.endConnection();
            }
        }

        // Loads subscription and product details, then the owned subscriptions and products.
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Logger lw = Logger.instance;
            lw.log("InApp", "onBillingSetupFinished");
            // A callback may arrive after the activity is gone; the chain stops here in that case.
            if (AppUtils.isActivityGone(this.activity)) {
                return;
            }
            final int responseCode = billingResult.getResponseCode();
            // First link of the chain: subscription details go to onSubscriptionDetailsLoaded,
            // which passes them down to the expired-purchase check.
            if (responseCode == 0) {
                AppUtils.fetchSubscriptionDetails(this.billingClient, this.appContext.settings, (result, details) -> onSubscriptionDetailsLoaded(result, details));
            }
        }

        private void onAdResult(final AdState lastAd, final boolean adConsent, boolean adFailed) {
            // processAdState decides whether the action runs; the failure flag is not forwarded.
            processAdState(this.context, lastAd, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.applyAdState(adConsent, lastAd);
                }
            });
        }

        private void openPowerNapSettings() {
            // Request code 0 sends this screen's result into the AppSettings replacement branch of
            // onActivityResult.
            openActivity(0, PowerNapEasyActivity.class);
        }

        private boolean onPowerNapClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.powerNapTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openPowerNapSettings();
                }
            });
            return true;
        }

        private void openSleepTimerSettings() {
            openActivity(0, SleepTimerEasyActivity.class);
        }

        private boolean onSleepTimerClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.sleepTimerTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openSleepTimerSettings();
                }
            });
            return true;
        }

        private void openLampSettings() {
            openActivity(0, LampSettingsActivity.class);
        }

        private boolean onLampClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.lampTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openLampSettings();
                }
            });
            return true;
        }

        private void openAlarmEasyEditor(AlarmEditData data) {
            // Request code 2 ties this editor to the readFromIntent branch of onActivityResult.
            AlarmEditorLauncher.launch(this, this.appContext, data, 2, AlarmEasyActivity.class);
        }

        private boolean onAlarmPreferenceChange(final Preference preference, final Object newValue) {
            // Two callbacks are passed: refresh, and the toggle handler, which receives a flag
            // that decides whether the toggle is kept or reset.
            AppUtils.checkAlarmChange(this.context, this.appContext.alarmManagement, this.appContext.settings, this.activity, this.activity, this::refresh, premium -> SettingsFragment.this.onAlarmToggled(preference, newValue, premium));
            return true;
        }

        private void onAlarmPreferenceClick(AlarmPreference pref) {
            Alarm alarm = pref.alarm;
            // The position comes from the stored list, since the entry itself only holds the alarm
            // object.
            openAlarmEditor(alarm, this.appContext.alarmManagement.alarms.indexOf(alarm), false);
        }

        private void openAlarmChooser(AlarmEditData data) {
            // Unlike the other launches, this one passes the activity's current fragment instead
            // of this, with request code 4.
            AlarmEditorLauncher.launch(this.activity.currentFragment, this.appContext, data, 4, AlarmChooseActivity.class);
        }

        private boolean onMoreAppsClick(Preference p) {
            AppUtils.openMoreApps(this.context);
            return true;
        }

        private boolean onShareClick(Preference p) {
            AppUtils.shareApp(this.context);
            return true;
        }

        private boolean onFiveStarClick(Preference p) {
            AppUtils.rateApp(this.context);
            return true;
        }

        private boolean onArticleClick(Preference p) {
            AppUtils.openArticle(this.context);
            return true;
        }

        private boolean onFeedbackClick(Preference p) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            String message = this.context.getString(R.string.askSendFeedback) + "\n\n" + this.context.getString(R.string.send_gmail);
            // The dialog cannot be dismissed by tapping outside it; Cancel has a null listener, so
            // it only closes the dialog.
            builder.setTitle(R.string.feedback).setMessage(message).setCancelable(false).setPositiveButton(R.string.sendFeedback, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.sendFeedback(SettingsFragment.this.context, SettingsFragment.this.appContext.alarmManagement, SettingsFragment.this.appContext.settings);
                }
            }).setNegativeButton(R.string.cancel, null);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        private boolean onVoteClick(Preference p) {
            AppUtils.openVote(this.context);
            return true;
        }

        private boolean onBuyPremiumClick(Preference p) {
            AppUtils.trackClick(this.context, p);
            // The target is set to null while the premium screen is opened, then restored.
            runWithScreenTarget(null, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openPremiumScreen();
                }
            });
            return true;
        }

        private void openPremiumScreen() {
            // Request code 901 has no branch in onActivityResult, so this screen's result changes
            // nothing here.
            this.activity.currentFragment.openActivity(901, PremiumPreferenceActivity.class);
        }

        private boolean onVideoDemoClick(Preference p) {
            AppUtils.openVideoDemo(this.context);
            return true;
        }

        private boolean onFacebookClick(Preference p) {
            AppUtils.openUrl(this.context, "http://facebook.com/sample.apps");
            return true;
        }

        private void openBackgroundChooser() {
            openActivity(0, BackgroundChooseActivity.class);
        }

        private boolean onBackgroundSettingsClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.backgroundTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openBackgroundChooser();
                }
            });
            return true;
        }

        /**
         * The BillingResult from the owned-subscriptions query is not checked; the owned products
         * are fetched in any case.
         */
        private void queryOwnedProducts(final List details, final BillingResult ignored, final List subscriptions) {
            AppUtils.fetchOwnedProducts(this.billingClient, (result, products) -> onPurchasesRestored(subscriptions, details, result, products));
        }

        private void onPurchasesRestored(final List subscriptions, final List details, final BillingResult ignored, final List products) {
            // The billing callback may run off the main thread, so the dialog and preference work
            // is posted to the UI thread.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsFragment.this.showExpiredPurchases(products, subscriptions, details);
                }
            });
        }

        private void openGeneralSettings() {
            // Request code 0, like the other feature screens, so the returned AppSettings replaces
            // the current one.
            openActivity(0, GeneralSettingsActivity.class);
        }

        private boolean onGeneralSettingsClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.generalTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openGeneralSettings();
                }
            });
            return true;
        }

        private void openNightModeSettings() {
            openActivity(0, NightModeEasyActivity.class);
        }

        private boolean onNightModeClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.nightModeTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openNightModeSettings();
                }
            });
            return true;
        }

        private void openWeatherSettings() {
            openActivity(0, WeatherEasyActivity.class);
        }

        private boolean onWeatherClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.weatherTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openWeatherSettings();
                }
            });
            return true;
        }

        private void openWorkoutSettings() {
            openActivity(0, WorkoutsSettingsActivity.class);
        }

        private boolean onWorkoutClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.workoutTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openWorkoutSettings();
                }
            });
            return true;
        }

        private void openCountdownList() {
            openActivity(0, CountdownListActivity.class);
        }

        private boolean onCountdownClick(Preference p) {
            runWithScreenTarget(this.appContext.settings.countdownTarget, new ConfirmAction() {
                @Override
                public void run() {
                    SettingsFragment.this.openCountdownList();
                }
            });
            return true;
        }

        private boolean onGetGentleWakeupClick(Preference p) {
            AppUtils.openGentleWakeup(this.context);
            return true;
        }

        private boolean onWeatherAlexaClick(Preference p) {
            AppUtils.openWeatherAlexa(this.context);
            return true;
        }

        private boolean onTroubleshootingClick(Preference p) {
            AppUtils.openUrl(this.context, "http://vendor.example/support/app-support");
            return true;
        }

        private boolean onUnlockClick(Preference p) {
            UnlockCallback current = new UnlockCallback() {
                @Override
                public void onUnlocked() {
                    Logger lw = Logger.instance;
                    lw.log("", "onUnlocked: " + SettingsFragment.this.appContext.settings.toString());
                    SharedPreferences prefs = AppUtils.getPreferences(SettingsFragment.this.context);
                    SharedPreferences.Editor e = prefs.edit();
                    // Saving this flag keeps the unlock entry hidden the next time the screen is
                    // built.
                    e.putBoolean("noShowTextExtension", true);
                    e.apply();
                    SettingsFragment.this.refresh();
                }
            };
            AppSettings appSettings = this.appContext.settings;
            // The general target's name is what identifies the unlock request.
            AppUtils.unlockFeature(appSettings.generalTarget.name, this.context, appSettings, current);
            return true;
        }

        @Override
        public void updateTitles() {
            // The About title is rebuilt from its string resource plus the version text.
            this.about.setTitle(this.context.getString(R.string.About) + " " + AppUtils.getVersionText(this.context, true, this.appContext.settings));
        }

        @Override
        public void onStop() {
            // Nothing beyond the base class happens on stop; the billing client stays connected
            // until onDestroy.
            super.onStop();
        }

        /**
         * A disconnect is ignored; the only startConnection call is in onCreate, so nothing here
         * reconnects.
         */
        @Override
        public void onBillingServiceDisconnected() {
        }
    }
}
