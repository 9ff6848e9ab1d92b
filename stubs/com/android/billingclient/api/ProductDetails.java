// Stand-in for the billing library's ProductDetails: the store names a product by its id.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Gives the id, not a store name.
     */
    public String getName() {
        return productId;
    }
}
