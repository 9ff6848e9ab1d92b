// Stand-in for the billing library's Purchase: an owned product with its signed record.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productId;
    final String productType;
    private final String originalJson;
    private final String signature;
    boolean acknowledged;

    public Purchase(String productId, String productType, String originalJson, String signature) {
        this.productId = productId;
        this.productType = productType;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always PURCHASED; the real one can be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /**
     * Built from the id, not store-issued.
     */
    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
