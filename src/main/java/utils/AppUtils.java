/*
 * Static helpers the settings screens call for build flags, stored values, premium gating, alarm
 * scheduling, store queries, outside links and small dialogs. Every premium check goes through
 * isPremium. The gating helpers (unlockFeature, setupProMultiSelect, checkAlarmChange) consult it
 * before letting a change through or opening PremiumPreferenceActivity. Alarm edits flow through
 * updateAlarm or syncInBackground, which save preferences and then call scheduleNextAlarm; that
 * uses nextTime to find the earliest enabled alarm and hands it to the system AlarmManager. Store
 * helpers only build Play Billing queries, whose answers come back asynchronously to the listeners
 * passed in, and syncPurchases chains two of them to rebuild the known purchases.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.Alarm;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmManagement;
import com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsActivityBase;
import com.gallatra.ramadan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import alarmedit.AlarmEditData;
import billing.SettingsCallbacks;
import common.Logger;
import common.ScreenTarget;
import core.AppContext;
import core.AppSettings;
import helpers.UnlockCallback;

/**
 * The helpers the settings screens share: build flags, preferences, alarms, the store, outside
 * links and small dialogs.
 */
public class AppUtils {
    /** This build's flags: the full app. */
    public static boolean restrictedApp = false;
    public static boolean alarmFeature = true;
    public static boolean proVersion = false;
    public static boolean votingEnabled = true;
    public static boolean limitedDevice = false;
    public static boolean systemVolumeUnavailable = false;
    public static boolean notificationsSupported = true;

    /**
     * Base for every outside page opened below; each helper appends its own path.
     */
    static final String SITE = "http://vendor.example/";
    /**
     * Package of the full app; whether it has a launch intent decides both
     * getGentleWakeupSummary's text and where openGentleWakeup goes.
     */
    static final String FULL_APP_PACKAGE = "com.gallatra.gentlewakeup";
    /**
     * Both actions are sent with setPackage, so only this app's own receivers get them.
     */
    public static final String ACTION_ALARM = "com.gallatra.ramadan.ALARM";
    public static final String ACTION_UPDATE_CLOCK = "com.gallatra.ramadan.UPDATE_CLOCK";

    /**
     * The getters return the mutable static flags, so a test can flip a flag (as AlarmJobsTest
     * does with restrictedApp) and every caller sees the change at once.
     */
    public static boolean isRestrictedApp() {
        return restrictedApp;
    }

    public static boolean hasAlarmFeature() {
        return alarmFeature;
    }

    public static boolean isProVersion() {
        return proVersion;
    }

    public static boolean isLimitedDevice() {
        return limitedDevice;
    }

    public static boolean isSystemVolumeUnavailable() {
        return systemVolumeUnavailable;
    }

    public static boolean supportsNotifications() {
        return notificationsSupported;
    }

    // ---- storage

    public static SharedPreferences getPreferences(Context context) {
        // All helpers here read and write the app's default shared preferences, so values saved by
        // one screen are seen by the others.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Serializes the object with Java serialization and returns it as Base64 without line breaks;
     * decode must use the same NO_WRAP flag to read it back.
     */
    public static String encode(Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A write failure on the in-memory stream becomes an unchecked exception, so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverses encode: null text gives null, and a stream that cannot be read or names an unknown
     * class is logged and also gives null, so callers must treat null as absent.
     */
    public static Object decode(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.instance.log("", "stored value unreadable: " + e);
            return null;
        }
    }

    // ---- premium

    public static String getPurchaseKey(Context context) {
        return context.getString(R.string.purchase_key);
    }

    /**
     * Premium is decided by settings.isPurchased with the stored premium purchase and the key from
     * the purchase_key string resource; every gate in this class goes through here.
     */
    public static boolean isPremium(Context context, AppSettings settings) {
        return settings.isPurchased(settings.purchaseInfo.premiumPurchase, getPurchaseKey(context));
    }

    public static boolean isThemeLocked(Context context, core.ThemeSettings theme) {
        // Only the sunrise and theme_blue themes are free, and any other theme is locked without
        // premium. Settings are reloaded from preferences on each call, so a purchase saved
        // elsewhere counts at once.
        boolean free = "sunrise".equals(theme.key) || "theme_blue".equals(theme.key);
        return !free && !isPremium(context, AppSettings.load(getPreferences(context)));
    }

    public static void showProRequired(Context context) {
        showToast(context.getString(R.string.pro_required), context);
    }

    /**
     * The callback runs synchronously and only with premium; otherwise a toast appears and the
     * callback never runs. The name is only logged.
     */
    public static void unlockFeature(String name, Context context, AppSettings settings, UnlockCallback callback) {
        Logger.instance.log("", "unlockFeature " + name);
        if (isPremium(context, settings)) {
            callback.onUnlocked();
        } else {
            showProRequired(context);
        }
    }

    /**
     * Starting from the current fragment makes the result return to that fragment with the given
     * request code. The app context and the target travel as extras, the target under the key
     * screenTarget.
     */
    static void openPremiumScreen(SettingsActivityBase activity, AppContext appContext, int requestCode, ScreenTarget target) {
        Intent intent = new Intent(activity, PremiumPreferenceActivity.class);
        appContext.writeToIntent(intent);
        intent.putExtra("screenTarget", target);
        activity.currentFragment.startActivityForResult(intent, requestCode);
    }

    /**
     * When locked, the summary becomes the premium text and a click opens the premium screen, so
     * the given listener is never set. When unlocked, the listener is set and the summary is left
     * as it was.
     */
    public static void setupProPreference(Preference preference, boolean locked, Context context, SettingsActivityBase activity, AppContext appContext, int requestCode, ScreenTarget target, Preference.OnPreferenceClickListener listener) {
        if (locked) {
            preference.setSummary(R.string.premium_summary);
            preference.setOnPreferenceClickListener(p -> {
                openPremiumScreen(activity, appContext, requestCode, target);
                return true;
            });
        } else {
            preference.setOnPreferenceClickListener(listener);
        }
    }

    public static void setupPurchasePreference(Preference preference, Context context, SettingsActivityBase activity, AppContext appContext, int requestCode, ScreenTarget target, Preference.OnPreferenceClickListener listener) {
        // Always takes the locked path, so a click on this preference opens the premium screen.
        setupProPreference(preference, true, context, activity, appContext, requestCode, target, listener);
    }

    /**
     * Without premium, a choice that adds a locked option (or any choice, when the whole list is
     * locked) is refused and the premium screen opens.
     */
    public static void setupProMultiSelect(MultiSelectListPreference preference, boolean locked, Context context, SettingsActivityBase activity, AppContext appContext, Set<String> lockedOptions, int requestCode, Preference.OnPreferenceChangeListener listener, ScreenTarget target) {
        preference.setOnPreferenceChangeListener((p, newValue) -> {
            // added holds the newly chosen options that are locked: new values minus current
            // values, kept only where locked. Example: current {a}, new {a, b, c} and locked {c}
            // give {c}, so without premium the change is refused. Dropping options leaves added
            // empty, so the change passes unless the whole list is locked.
            Set<String> added = new HashSet<>((Set<String>) newValue);
            added.removeAll(preference.getValues());
            added.retainAll(lockedOptions);
            if ((locked || !added.isEmpty()) && !isPremium(context, appContext.settings)) {
                showProRequired(context);
                openPremiumScreen(activity, appContext, requestCode, target);
                // Returning false leaves the stored values unchanged, and the given listener is
                // not told.
                return false;
            }
            // Allowed changes go to the given listener, whose answer decides whether the new value
            // is kept.
            return listener.onPreferenceChange(p, newValue);
        });
    }

    // ---- preferences

    public static void setClickListener(Context context, Preference preference, Preference.OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener);
    }

    public static void setChangeListener(Context context, Preference preference, Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);
    }

    public static void hidePreference(PreferenceFragment fragment, Preference preference) {
        // A preference nested in a category has to be removed from that category; only top-level
        // ones are removed from the screen itself.
        PreferenceGroup parent = preference.getParent();
        (parent != null ? parent : fragment.getPreferenceScreen()).removePreference(preference);
    }

    /**
     * entries and values are parallel arrays. The entry at the index of the first matching value
     * is returned; null is returned when nothing matches, including when value is null.
     */
    public static CharSequence getEntryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].toString().equals(value)) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * Names follow the order of the preference's entries, not the order of the set, and are joined
     * with commas. Values not among the entry values are dropped, and an empty or unmatched set
     * gives an empty string.
     */
    public static String getSummaryForValues(Set<String> values, MultiSelectListPreference preference) {
        List<String> chosen = new ArrayList<>();
        CharSequence[] entryValues = preference.getEntryValues();
        for (int i = 0; i < entryValues.length; i++) {
            if (values.contains(entryValues[i].toString())) {
                chosen.add(preference.getEntries()[i].toString());
            }
        }
        return String.join(", ", chosen);
    }

    /**
     * Marks the entry of the current theme.
     */
    public static void initFragment(PreferenceFragment fragment, Context context, AppContext appContext) {
        // The theme's key doubles as the preference key; when no entry has that key, nothing is
        // marked.
        Preference current = fragment.findPreference(appContext.settings.theme.key);
        if (current != null) {
            current.setSummary(R.string.current_theme);
        }
    }

    public static void setupTranslation(PreferenceFragment fragment, Context context, String key, PreferenceGroup group) {
        // The key must name a preference in the group; otherwise findPreference returns null and
        // this line throws.
        group.findPreference(key).setOnPreferenceClickListener(p -> {
            openUrl(context, SITE + "translate");
            return true;
        });
    }

    // ---- alarms

    public static String getAlarmTitle(Context context, Alarm alarm, AppSettings settings) {
        // Example: hour 6, minute 5 gives 06:05 in 24-hour mode. In 12-hour mode, hour 0 gives
        // 12:05 AM, hour 12 gives 12:05 PM and hour 18 gives 6:05 PM.
        if (settings.show24Hours) {
            return String.format("%02d:%02d", alarm.hour, alarm.minute);
        }
        int hour = alarm.hour % 12 == 0 ? 12 : alarm.hour % 12;
        return String.format("%d:%02d %s", hour, alarm.minute, alarm.hour < 12 ? "AM" : "PM");
    }

    public static String getDaysText(Context context, Alarm alarm) {
        // Reads the first seven flags of days against the day_entries array in the same order;
        // index 0 lines up with Monday in nextTime. No day set gives the days_none text, and all
        // seven give the every_day text.
        String[] names = context.getResources().getStringArray(R.array.day_entries);
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (alarm.days[i]) {
                days.add(names[i]);
            }
        }
        if (days.isEmpty()) {
            return context.getString(R.string.days_none);
        }
        return days.size() == 7 ? context.getString(R.string.every_day) : String.join(", ", days);
    }

    public static String getAlarmSummary(Context context, AppSettings settings, Alarm alarm, String days) {
        // A disabled alarm keeps its days text with the off label appended in parentheses.
        return alarm.enabled ? days : days + " (" + context.getString(R.string.alarm_off) + ")";
    }

    /**
     * Stores the edited alarm at its index, saves, and schedules the next alarm.
     */
    public static void updateAlarm(Context context, AppContext appContext, AlarmEditData data) {
        // A negative index stores nothing, but the app context is still saved and the alarms
        // rescheduled. Saving comes before scheduling, so the stored state matches what is set on
        // the system.
        if (data.index >= 0) {
            appContext.alarmManagement.alarms.set(data.index, data.alarm);
        }
        appContext.save(context);
        scheduleNextAlarm(context, appContext.alarmManagement);
    }

    /**
     * Sets the system alarm clock for the next enabled alarm, or cancels it when none is on.
     */
    static void scheduleNextAlarm(Context context, AlarmManagement alarmManagement) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same action, package and request code 0 give the same PendingIntent every time, so
        // setAlarmClock replaces the earlier alarm and cancel removes it.
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Long.MAX_VALUE marks that no enabled alarm was found, which also covers an empty list.
        long next = Long.MAX_VALUE;
        for (Alarm alarm : alarmManagement.alarms) {
            if (alarm.enabled) {
                next = Math.min(next, nextTime(alarm, Calendar.getInstance()));
            }
        }
        if (next == Long.MAX_VALUE) {
            alarmManager.cancel(pending);
        } else {
            // Only the earliest enabled alarm is handed to the system at any one time.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(next, pending), pending);
        }
    }

    /**
     * The next time the alarm rings after now: on one of its days, or on any day when it has none.
     */
    static long nextTime(Alarm alarm, Calendar now) {
        // Works on a clone so the caller's calendar is untouched. The candidate starts today at
        // the alarm's hour and minute, with seconds and milliseconds cleared.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // anyDay stays true only when no day is set, so such an alarm may ring on any day.
        boolean anyDay = true;
        for (boolean d : alarm.days) {
            anyDay &= !d;
        }
        // Steps forward one day while the candidate is not strictly after now or falls on a day
        // the alarm skips, so an alarm set for exactly now moves to a later day. DAY_OF_WEEK runs
        // from Sunday 1 to Saturday 7, so (value + 5) % 7 maps Monday 2 to index 0 and Sunday 1 to
        // index 6. Example: now is Tuesday 07:00 and the alarm is 06:30 on Monday only. Tuesday
        // 06:30 is past, so the loop steps day by day until Monday 06:30.
        while (!c.after(now) || !(anyDay || alarm.days[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7])) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Premium is needed for an alarm change in the restricted build without premium: the pro
     * notice shows and the answer is true. The answer is posted, so it comes after the change
     * that asked for it has been applied.
     */
    public static void checkAlarmChange(Context context, AlarmManagement alarmManagement, AppSettings settings, Activity activity, Activity host, Runnable refresh, Consumer<Boolean> onResult) {
        // premiumNeeded is fixed when the call is made, before the post.
        boolean premiumNeeded = isRestrictedApp() && !isPremium(context, settings);
        // Posting to the main looper delays the answer until the current message, which applied
        // the change, has finished. If the activity is finishing or destroyed by then, neither
        // onResult nor refresh runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isActivityGone(activity)) {
                return;
            }
            if (premiumNeeded) {
                showProRequired(host);
            }
            // onResult gets the answer before refresh runs.
            onResult.accept(premiumNeeded);
            refresh.run();
        });
    }

    public static void syncInBackground(Context context, AlarmManagement alarmManagement, core.SyncData syncData, AppSettings settings, boolean reschedule, boolean updateDisplay) {
        // Each call starts a new thread. Alarms and settings go into one editor and one apply;
        // rescheduling and the clock broadcast follow only when asked for, and lastSync is set
        // last.
        new Thread(() -> {
            SharedPreferences.Editor e = getPreferences(context).edit();
            alarmManagement.save(e);
            settings.save(e);
            e.apply();
            if (reschedule) {
                scheduleNextAlarm(context, alarmManagement);
            }
            if (updateDisplay) {
                updateClockDisplay(context);
            }
            syncData.lastSync = System.currentTimeMillis();
        }).start();
    }

    // ---- store

    public static List<String> getSkus(List<Purchase> purchases) {
        // A purchase may carry several product ids; all of them are added in order, and duplicates
        // are kept.
        List<String> skus = new ArrayList<>();
        for (Purchase p : purchases) {
            skus.addAll(p.getProducts());
        }
        return skus;
    }

    /**
     * Builds one entry of a product details query from an id and a Play Billing product type.
     */
    static QueryProductDetailsParams.Product product(String id, String type) {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build();
    }

    public static void fetchSubscriptionDetails(BillingClient client, AppSettings settings, ProductDetailsResponseListener listener) {
        // The query holds only the subscription id, as a SUBS product; the details arrive
        // asynchronously in the listener.
        List<QueryProductDetailsParams.Product> products = List.of(product(settings.purchaseInfo.subscriptionId, BillingClient.ProductType.SUBS));
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public static void fetchProductDetails(BillingClient client, AppSettings settings, ProductDetailsResponseListener listener) {
        // Premium and remove-ads are queried together as in-app products in a single request.
        List<QueryProductDetailsParams.Product> products = List.of(product(settings.purchaseInfo.premiumId, BillingClient.ProductType.INAPP), product(settings.purchaseInfo.removeAdsId, BillingClient.ProductType.INAPP));
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public static void fetchOwnedSubscriptions(BillingClient client, PurchasesResponseListener listener) {
        // Returns what the store lists as owned for the SUBS type; the answer comes back
        // asynchronously in the listener.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), listener);
    }

    public static void fetchOwnedProducts(BillingClient client, PurchasesResponseListener listener) {
        // The same query as fetchOwnedSubscriptions, for in-app products.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }

    /**
     * The names of known subscriptions that are no longer owned, one a line ("" when none); they
     * leave the known purchases, which are saved.
     */
    public static String findExpiredPurchases(AppContext appContext, SharedPreferences prefs, Set<String> knownPurchases, List<String> ownedSubscriptions, List<ProductDetails> subscriptionDetails) {
        StringBuilder names = new StringBuilder();
        // A subscription counts as expired when it is in the known set but not in the owned list,
        // and only ids that have details can be reported. Example: known {a, b}, owned [b] and
        // details for a and b give a's name and leave {b}. The passed set is changed in place, and
        // appContext.settings is saved even when nothing was removed.
        for (ProductDetails details : subscriptionDetails) {
            String id = details.getProductId();
            if (knownPurchases.contains(id) && !ownedSubscriptions.contains(id)) {
                names.append(names.length() > 0 ? "\n" : "").append(details.getName());
                knownPurchases.remove(id);
            }
        }
        SharedPreferences.Editor e = prefs.edit();
        appContext.settings.save(e);
        e.apply();
        return names.toString();
    }

    /**
     * The owned products and subscriptions become the known purchases, which are saved.
     */
    public static void syncPurchases(BillingClient client, AppSettings settings, Context context, Activity activity, SettingsCallbacks callbacks) {
        // Subscriptions are fetched first, and products only inside that answer, so both lists are
        // present when the known set is rebuilt. The set is cleared first, so ids the store no
        // longer returns are dropped.
        fetchOwnedSubscriptions(client, (r1, subscriptions) -> fetchOwnedProducts(client, (r2, products) -> {
            settings.knownPurchases.clear();
            settings.knownPurchases.addAll(getSkus(subscriptions));
            settings.knownPurchases.addAll(getSkus(products));
            SharedPreferences.Editor e = getPreferences(context).edit();
            settings.save(e);
            e.apply();
            // refresh runs only when callbacks are given and the activity is still alive, since
            // the answer may arrive after the screen has closed.
            if (callbacks != null && !isActivityGone(activity)) {
                callbacks.refresh();
            }
        }));
    }

    public static boolean isActivityGone(Activity activity) {
        // A null activity counts as gone.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    // ---- outside

    public static void openUrl(Context context, String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it; startActivity throws when no
        // app does.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static String storeLink(String packageName) {
        // A market-scheme link that the store app opens on the package's page; it is used both for
        // sharing and for rating.
        return "market://details?id=" + packageName;
    }

    public static void openMoreApps(Context context) {
        openUrl(context, SITE + "apps");
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text resource is formatted with this package's store link, and the chooser
        // lets the user pick the app that sends it.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, storeLink(context.getPackageName())));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.title_share)));
    }

    public static void rateApp(Context context) {
        openUrl(context, storeLink(context.getPackageName()));
    }

    public static void openArticle(Context context) {
        openUrl(context, SITE + "article");
    }

    public static void openVote(Context context) {
        openUrl(context, SITE + "vote");
    }

    public static void openVideoDemo(Context context) {
        openUrl(context, SITE + "video");
    }

    public static void openWeatherAlexa(Context context) {
        openUrl(context, SITE + "weather-skill");
    }

    public static String getGentleWakeupSummary(Context context) {
        // A launch intent exists only when the full app is installed, so its presence picks the
        // summary text.
        boolean installed = context.getPackageManager().getLaunchIntentForPackage(FULL_APP_PACKAGE) != null;
        return context.getString(installed ? R.string.full_app_installed : R.string.full_app_not_installed);
    }

    public static void openGentleWakeup(Context context) {
        // Launches the full app when it is installed, otherwise opens its store page.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(FULL_APP_PACKAGE);
        if (launch != null) {
            context.startActivity(launch);
        } else {
            openUrl(context, storeLink(FULL_APP_PACKAGE));
        }
    }

    public static void sendFeedback(Context context, AlarmManagement alarmManagement, AppSettings settings) {
        // The body is the version with the premium tag, a blank line, one line per alarm with its
        // title and summary, another blank line and the settings' text form.
        StringBuilder body = new StringBuilder(getVersionText(context, true, settings)).append("\n\n");
        for (Alarm alarm : alarmManagement.alarms) {
            body.append(getAlarmTitle(context, alarm, settings)).append(' ').append(getAlarmSummary(context, settings, alarm, getDaysText(context, alarm))).append('\n');
        }
        body.append('\n').append(settings);
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps, with subject and body
        // filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        context.startActivity(intent);
    }

    public static void trackClick(Context context, Preference preference) {
        Bundle event = new Bundle();
        // Each click is logged as one click event whose item is the preference key.
        event.putString("item", preference.getKey());
        FirebaseAnalytics.getInstance(context).logEvent("click", event);
    }

    public static String getVersionText(Context context, boolean withPremium, AppSettings settings) {
        String version;
        try {
            // Uses the installed version name; when the package info cannot be found, the version
            // shows as ?.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        // The premium title is appended only when asked for and the user has premium.
        return context.getString(R.string.version) + " " + version + (withPremium && isPremium(context, settings) ? " " + context.getString(R.string.premium_title) : "");
    }

    // ---- ui

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showNumberInput(Context context, String title, String value, boolean signed, boolean integerOnly, FloatValueListener listener) {
        EditText input = new EditText(context);
        // The input is always numeric: signed adds a minus sign, and integerOnly drops the decimal
        // point. Example: signed true and integerOnly false accept -2.5.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0) | (integerOnly ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL));
        input.setText(value);
        new AlertDialog.Builder(context).setTitle(title).setView(input).setPositiveButton(R.string.ok, (d, w) -> {
            try {
                // Text that does not parse, such as an empty field, shows a toast and the listener
                // is not called; the dialog closes either way.
                listener.onValue(Float.parseFloat(input.getText().toString()));
            } catch (NumberFormatException e) {
                showToast(context.getString(R.string.enter_number), context);
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * On API 33 and above, turning notifications on asks for the permission when it is not
     * granted; the answer reaches the callback. Otherwise the callback hears true at once.
     */
    public static void requestNotificationPermission(Context context, SettingsActivityBase activity, AppSettings settings, Integer requestCode, Consumer<Boolean> callback) {
        if (settings.osNotification && Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The callback is kept on the activity so the permission answer can reach it later,
            // and a second request replaces one still waiting. Without a request code, 1 is used.
            activity.permissionCallback = callback;
            activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, requestCode != null ? requestCode : 1);
        } else {
            callback.accept(true);
        }
    }

    public static void updateClockDisplay(Context context) {
        // Asks this app's own receivers to redraw the clock.
        context.sendBroadcast(new Intent(ACTION_UPDATE_CLOCK).setPackage(context.getPackageName()));
    }

    public static Bitmap tintBitmap(int color, Bitmap source) {
        // The result is a new ARGB bitmap of the same size, and the source is untouched. SRC_IN
        // keeps each pixel's alpha from the source and takes its color from the given color, so
        // with an opaque color a half-transparent pixel becomes that color at half opacity.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
