/*
 * Base for settings fragments. On create it takes the app context from the starting intent when
 * that carries settings, and otherwise from preferences. Subclasses fill updateSummaries and
 * updateTitles, which refresh calls in turn; onSettingsChanged persists, sets the activity result
 * and refreshes, and the purchase handlers record owned purchases into settings and save them.
 */
package core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsActivityBase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import adapi.AdState;
import common.ConfirmAction;
import common.Logger;
import utils.AppUtils;

/**
 * The base of every settings fragment: it holds the app context that its activity was started
 * with (or the stored one) and hands changes back to the screen that started it.
 */
public class BaseFragment extends PreferenceFragment {
    public AppContext appContext;
    public Context context;
    public SettingsActivityBase activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a SettingsActivityBase, or this cast throws.
        activity = (SettingsActivityBase) getActivity();
        context = activity;
        appContext = new AppContext();
        Intent intent = activity.getIntent();
        // Only the appSettings extra decides; an intent with alarms but no settings is ignored,
        // and stored data is used instead.
        if (intent != null && intent.hasExtra("appSettings")) {
            appContext.readFromIntent(intent, context);
        } else {
            appContext.load(context);
        }
    }

    /**
     * Summaries first, then titles; both are empty hooks here.
     */
    public void refresh() {
        updateSummaries();
        updateTitles();
    }

    public void updateSummaries() {
    }

    public void updateTitles() {
    }

    public void openActivity(int requestCode, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        appContext.writeToIntent(intent);
        // Results come back to this fragment's onActivityResult under requestCode.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Saves, hands the app context back as this screen's result, and refreshes.
     */
    public void onSettingsChanged() {
        // Saving before setting the result keeps storage and the returned intent holding the same
        // state.
        appContext.save(context);
        Intent result = new Intent();
        appContext.writeToIntent(result);
        // Because the result is set on every change, the caller receives the edits even when the
        // screen closes some other way than handleBackPressed.
        activity.setResult(Activity.RESULT_OK, result);
        refresh();
    }

    public void applyAndFinish(String message) {
        onSettingsChanged();
        // A null or empty message skips the toast; the activity finishes either way.
        if (message != null && !message.isEmpty()) {
            AppUtils.showToast(message, context);
        }
        activity.finish();
    }

    public void processAdState(Context context, AdState state, ConfirmAction action) {
        // The action runs only for a non-null state; with null, nothing happens.
        if (state != null) {
            action.run();
        }
    }

    public void handlePurchaseUpdate(BillingResult result, List<Purchase> purchases, BillingClient billingClient, FirebaseAnalytics analytics) {
        // Cancelled or failed responses, and a null purchase list, change nothing.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handleOwnedPurchases(purchases, billingClient, analytics);
        }
    }

    /**
     * Acknowledges each owned purchase that is not yet, keeps its signed record and notes its id.
     */
    public void handleOwnedPurchases(List<Purchase> purchases, BillingClient billingClient, FirebaseAnalytics analytics) {
        if (purchases == null) {
            return;
        }
        PurchaseInfo info = appContext.settings.purchaseInfo;
        for (Purchase purchase : purchases) {
            // Pending and other non-purchased states are skipped and not recorded.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Acknowledgement runs asynchronously and its outcome is only logged; the
                // recording below does not wait for it.
                billingClient.acknowledgePurchase(params, r -> Logger.instance.log("InApp", "acknowledged: " + r.getResponseCode()));
            }
            // This json, newline, signature layout is what AppSettings.isPurchased splits at the
            // last newline.
            String record = purchase.getOriginalJson() + "\n" + purchase.getSignature();
            for (String id : purchase.getProducts()) {
                if (id.equals(info.removeAdsId)) {
                    info.removeAdsPurchase = record;
                } else if (id.equals(info.premiumId) || id.equals(info.subscriptionId)) {
                    info.premiumPurchase = record;
                }
                appContext.settings.knownPurchases.add(id);
                Bundle event = new Bundle();
                event.putString("product", id);
                analytics.logEvent("purchase", event);
            }
        }
        // One save after the loop persists every update, and it runs even when nothing was
        // recorded.
        appContext.save(context);
    }
}
