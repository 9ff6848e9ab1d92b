/*
 * Serializable store ids, plus the signed purchase records filled by
 * BaseFragment.handleOwnedPurchases and checked by AppSettings.isPurchased.
 */
package core;

import java.io.Serializable;

/**
 * The store's product ids and the signed records of what was bought, null until bought.
 */
public class PurchaseInfo implements Serializable {
    public String premiumId = "premium";
    public String removeAdsId = "remove_ads";
    public String subscriptionId = "premium_subscription";
    public String premiumPurchase;
    public String removeAdsPurchase;
}
