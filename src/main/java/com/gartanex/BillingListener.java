/*
 * Callbacks through which BillingHelper reports setup, product queries, verified purchases,
 * completed consumption and failures as text.
 */
package com.gartanex;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingListener {
    void onBillingSetupFinished();
    void onProductDetailsQueried(List<ProductDetails> productDetailsList);
    void onPurchaseSuccess(Purchase purchase);
    void onPurchaseConsumed(Purchase purchase);
    void onBillingError(String error);
}
