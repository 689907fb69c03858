/*
 * Wraps the Play Billing client for one-time in-app products in a lazily created singleton that
 * holds the client, one listener and a cache of product details. InitBillingHelper must run first,
 * because it builds the client and starts the connection; every other method uses that client.
 * queryProductDetails fills the cache, and getOriginalPrice and launchPurchase read from it.
 * Purchases arrive from the purchase flow through onPurchasesUpdated, or from
 * queryAndConsumeUnfinishedPurchases through handlePurchase. Each one is checked with
 * Security.verifyPurchase, reported, then consumed. Every outcome is reported through
 * BillingListener callbacks, with failures passed to onBillingError as text.
 */
package com.gartanex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gartanex.Billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile BillingHelper instance;
    /**
     * Used to build the client and also cast to Activity in launchPurchase, so a non-Activity
     * context throws ClassCastException when a purchase is launched.
     */
    private Context context;
    private BillingClient billingClient;
    /**
     * Keyed by product ID and replaced as a whole on each successful query, so only the latest
     * query's products resolve.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private BillingListener listener;

    private BillingHelper() {}

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the first check from creating two instances.
     */
    public static BillingHelper getInstance() {
        if (instance == null) {
            synchronized (BillingHelper.class) {
                if (instance == null) {
                    instance = new BillingHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Enables pending purchases for one-time products and automatic service reconnection, and
     * routes every purchase update to onPurchasesUpdated.
     */
    public void InitBillingHelper(Context context, BillingListener listener) {
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        this.context = context;
        this.listener = listener;

        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .setListener(this::onPurchasesUpdated)
                .build();

        startConnection();
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // An OK result reports setup success; any other code is reported as an error
                // carrying the client's debug message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onBillingSetupFinished();
                } else {
                    listener.onBillingError("Billing setup failed: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only reported as an error here; this callback makes no reconnect attempt.
                listener.onBillingError("Billing service disconnected");
            }
        });
    }

    /**
     * The single productType applies to every ID; for example, IDs "a" and "b" with INAPP produce
     * two product entries, both of type INAPP.
     */
    public void queryProductDetails(List<String> productIds, String productType) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Clearing first means IDs cached by an earlier query but missing from
                        // this result no longer resolve.
                        productDetailsMap.clear();
                        for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                            productDetailsMap.put(details.getProductId(), details);
                        }
                        listener.onProductDetailsQueried(productDetailsResult.getProductDetailsList());
                    } else {
                        listener.onBillingError("Query failed: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    /**
     * 查询并处理未完成订单
     */
    public void queryAndConsumeUnfinishedPurchases() {
        // Only INAPP purchases are fetched, and a non-OK response triggers no listener callback at
        // all.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        });
    }

    /**
     * 处理当前订单：验证 + 消耗
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases in any other state, such as pending, are left untouched and trigger no
        // callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                // Success is reported before consumption starts, so a later consume failure
                // arrives separately through onBillingError.
                listener.onPurchaseSuccess(purchase);
                consumePurchase(purchase);
            } else {
                listener.onBillingError("验证失败，可能是伪造订单");
            }
        }
    }

    private ProductDetails getProductDetails(String productId) {
        return productDetailsMap.get(productId);
    }

    /**
     * Returns "-" when the ID is not in the cache or the product has no one-time offer, as with a
     * subscription.
     */
    public final String getOriginalPrice(String productIdStr)
    {
        String price = "-";
        ProductDetails productDetails = getProductDetails(productIdStr);

        if(productDetails == null){
            return price;
        }

        String _productName = productDetails.getTitle();
        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            Log.d("Billing", "商品: " + _productName + "，价格: " + price);
        }

        return price;
    }

    public void launchPurchase(String productId) {
        // Reads the cache, so queryProductDetails must have succeeded for this ID beforehand.
        ProductDetails productDetails = getProductDetails(productId);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                ))
                .build();

        billingClient.launchBillingFlow((Activity) context, billingFlowParams);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Note the else-if: an OK code with a null list falls through and is reported as "Purchase
        // failed". A user cancel is the only non-OK code that stays silent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    listener.onPurchaseSuccess(purchase);
                    consumePurchase(purchase);
                } else {
                    listener.onBillingError("验证失败，可能是伪造订单");
                }
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onBillingError("Purchase failed: " + billingResult.getDebugMessage());
        }
    }

    private void consumePurchase(Purchase purchase) {
        // Consuming this token lets the same one-time product be bought again.
        String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // On success this reports to the listener and logs "BuyOK" through GoogleAnalytics, which
        // needs GoogleAnalytics.initialize to have run.
        billingClient.consumeAsync(consumeParams, (billingResult, outToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseConsumed(purchase);
                GoogleAnalytics.logEvent("BuyOK");
            } else {
                listener.onBillingError("Consume failed: " + billingResult.getDebugMessage());
            }
        });
    }

    public void destroy() {
        // Ends the connection only when the client is ready. The listener and context stay set.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
