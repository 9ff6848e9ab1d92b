package billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * A screen that owns a BillingClient hears both its connection and its purchase updates.
 */
public interface BillingListener extends PurchasesUpdatedListener, BillingClientStateListener {
}
