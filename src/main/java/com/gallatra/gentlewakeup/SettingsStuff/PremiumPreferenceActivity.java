/*
 * Builds one preference row per store product id, keyed and titled by that id, and connects a
 * BillingClient that reports both its connection and its purchase updates to the fragment. A tap
 * fetches product or subscription details, then launches the purchase flow for the entry whose id
 * matches the tapped row. Completed purchases go to BaseFragment.handlePurchaseUpdate, and the
 * connection is closed when the fragment is destroyed.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.gallatra.ramadan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import billing.BillingListener;
import core.BaseFragment;
import core.PurchaseInfo;
import utils.AppUtils;

/**
 * Lists the store's products; a tap starts the store's purchase flow for that product.
 */
public class PremiumPreferenceActivity extends SettingsActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new PremiumFragment(), savedInstanceState);
    }

    public static class PremiumFragment extends BaseFragment implements BillingListener {
        BillingClient billingClient;
        FirebaseAnalytics analytics;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            analytics = FirebaseAnalytics.getInstance(context);
            addPreferencesFromResource(R.xml.pref_premium);
            PreferenceCategory products = (PreferenceCategory) findPreference("products");
            PurchaseInfo info = appContext.settings.purchaseInfo;
            // Rows appear in the order premium, remove-ads, subscription; the key is what
            // onProductClick later reads as the product id.
            for (String id : new String[] { info.premiumId, info.removeAdsId, info.subscriptionId }) {
                Preference p = new Preference(context);
                p.setKey(id);
                p.setTitle(id);
                AppUtils.setClickListener(context, p, this::onProductClick);
                products.addPreference(p);
            }
            // The fragment is the purchase listener here and the connection listener below, which
            // is the pairing BillingListener combines.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(this);
        }

        private boolean onProductClick(Preference p) {
            String id = p.getKey();
            // Runs when details arrive; only the detail whose id equals the tapped key starts a
            // flow, and all others are ignored.
            ProductDetailsResponseListener launch = (result, details) -> {
                for (ProductDetails d : details) {
                    if (d.getProductId().equals(id)) {
                        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build();
                        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(params)).build());
                    }
                }
            };
            // Subscriptions and one-time products are fetched through different AppUtils helpers;
            // any id other than the subscription id takes the product path.
            if (id.equals(appContext.settings.purchaseInfo.subscriptionId)) {
                AppUtils.fetchSubscriptionDetails(billingClient, appContext.settings, launch);
            } else {
                AppUtils.fetchProductDetails(billingClient, appContext.settings, launch);
            }
            return true;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Only successful updates that carry a purchase list are processed, and the shared
            // handler saves what it records.
            handlePurchaseUpdate(billingResult, purchases, billingClient, analytics);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
        }

        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends the connection only when it is ready, skipping the call when setup never
            // finished.
            if (billingClient.isReady()) {
                billingClient.endConnection();
            }
        }
    }
}
