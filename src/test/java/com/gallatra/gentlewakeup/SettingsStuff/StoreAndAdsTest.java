/*
 * Checks how the main settings screen deals with in-app purchases and ads. The billing client here
 * keeps owned purchases in static state: tests add to it with addOwnedPurchase, and clearStore
 * empties it after each test. When billing setup finishes, the fragment compares those purchases
 * with AppSettings.knownPurchases, saves the owned set and acknowledges each owned purchase.
 * Analytics events are checked in Robolectric's captured log under the "Analytics" tag. The ad
 * tests follow the first alarm's ad state with consent and after it is revoked.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceCategory;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;

import core.AppSettings;
import utils.AppUtils;
import utils.ConsentHelper;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAdsTest {
    final SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());

    @After
    public void clearStore() {
        BillingClient.clearOwnedPurchases();
    }

    /**
     * Idles the main looper after setup so the purchase check, and any dialog it posts, has run
     * before the test looks.
     */
    static AppSettingsActivity start() {
        AppSettingsActivity a = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Saves settings through AppSettings.save so the next start loads them as the app's own stored
     * data.
     */
    void store(AppSettings s) {
        SharedPreferences.Editor e = prefs.edit();
        s.save(e);
        e.apply();
    }

    /**
     * Matches the message as a prefix, so an event counts as logged however its text continues.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void buyPremiumListsProductsAndPurchaseAnswersUnpaid() {
        AppSettingsActivity a = start();
        a.settingsFragment.findPreference("buyPremium").performClick(a.settingsFragment.getPreferenceScreen());
        // The buy entry must log a click event and open the premium screen with request code 901
        // and no screen target extra.
        assertTrue(logged("click"));
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(901, r.requestCode);
        assertNull(r.intent.getSerializableExtra("screenTarget"));

        PremiumPreferenceActivity p = Robolectric.buildActivity(PremiumPreferenceActivity.class, r.intent).setup().get();
        PreferenceCategory products = (PreferenceCategory) p.currentFragment.findPreference("products");
        assertEquals(3, products.getPreferenceCount());
        // The third product, at index 2, must start the purchase flow for premium_subscription.
        products.getPreference(2).performClick(p.currentFragment.getPreferenceScreen());
        assertEquals("premium_subscription", BillingClient.lastFlowProductId);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the flow's answer. Nothing was paid, so no purchase may be recorded.
        assertTrue(p.currentFragment.appContext.settings.knownPurchases.isEmpty());
    }

    @Test
    public void storeCheckShowsExpiredSubscriptionOnceAndSyncsOwned() {
        AppSettings s = new AppSettings();
        s.knownPurchases.add("premium_subscription");
        store(s);
        // Known purchases list the subscription, but the store owns only remove_ads. On start, the
        // subscription must be reported as expired, the known set replaced by what is owned, and
        // remove_ads acknowledged.
        Purchase removeAds = new Purchase("remove_ads", BillingClient.ProductType.INAPP, "{}", "sig");
        BillingClient.addOwnedPurchase(removeAds);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("These purchases have expired:\npremium_subscription\nRenew them in the store to keep the features.", shadowOf(dialog).getMessage().toString());
        assertEquals(Set.of("remove_ads"), AppSettings.load(prefs).knownPurchases);
        assertTrue(removeAds.isAcknowledged());

        // Known and owned sets now match, so a second start must show no dialog. reset drops the
        // earlier dialog, so a null here means none was shown.
        ShadowDialog.reset();
        AppSettingsActivity a = start();
        assertNull(ShadowDialog.getLatestDialog());
        a.settingsFragment.appContext.settings.knownPurchases.add("premium_subscription");
        // A disconnected setup must not run the check. Once the activity is finishing, even a
        // successful setup must show nothing, although premium_subscription was put back into the
        // known set.
        a.settingsFragment.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED));
        a.finish();
        a.settingsFragment.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.OK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void purchaseUpdatesRecordedOnlyWhileResumed() {
        ActivityController<AppSettingsActivity> c = Robolectric.buildActivity(AppSettingsActivity.class).setup();
        AppSettingsActivity.SettingsFragment f = c.get().settingsFragment;
        Purchase premium = new Purchase("premium", BillingClient.ProductType.INAPP, "{}", "sig");
        BillingClient.addOwnedPurchase(premium);
        f.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(premium));
        assertTrue(premium.isAcknowledged());
        assertTrue(AppSettings.load(prefs).knownPurchases.contains("premium"));
        assertTrue(logged("purchase"));

        // While paused, the fragment must ignore purchase updates. The new purchase stays
        // unacknowledged and unrecorded even though the store owns it.
        c.pause();
        Purchase removeAds = new Purchase("remove_ads", BillingClient.ProductType.INAPP, "{}", "sig");
        BillingClient.addOwnedPurchase(removeAds);
        f.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(removeAds));
        assertFalse(removeAds.isAcknowledged());
        assertFalse(f.appContext.settings.knownPurchases.contains("remove_ads"));
    }

    @Test
    public void adStateStoredOnlyWithConsent() {
        AppSettingsActivity a = start();
        // With consent, the ad load that runs on start must leave an ad state on the first alarm.
        assertNotNull(a.settingsFragment.appContext.alarmManagement.alarms.get(0).adState);
        // Spins until syncData.lastSync turns non-zero, which the test takes as the sign that
        // revocation's follow-up has run before the data is cleared.
        ConsentHelper.revokeConsent(a);
        while (a.settingsFragment.appContext.syncData.lastSync == 0) {
            Thread.yield();
        }
        // Clearing the stored data makes the next start load fresh settings. Consent is still
        // revoked, so its first alarm must get no ad state.
        prefs.edit().clear().apply();
        assertNull(start().settingsFragment.appContext.alarmManagement.alarms.get(0).adState);
    }
}
