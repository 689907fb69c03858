/*
 * Wraps the Play Billing client as a process-wide singleton that connects, loads in-app product
 * details, runs purchases and settles them. Each outcome goes to Unity through JKSDK.NoticeUnity.
 * InitBillingHelper must run first: it stores the context, points listener at this same object and
 * builds the client, so every listener call lands in this class's own overrides. A successful
 * connection triggers a query for a fixed product list, and its results fill productDetailsMap;
 * launchPurchase and getOriginalPrice work only for IDs in that map. A purchase update passes
 * through a signature check, then acknowledgement, then consumption for in-app products, and each
 * step reports either success or an error string.
 */
package com.gartanex.Billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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
import com.gartanex.FireBase.GoogleAnalytics;
import com.gartanex.JKSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper implements BillingListener {
    private BillingClient billingClient;

    /**
     * Maps a product ID to its details. Each non-empty details query replaces the whole map, and
     * launchPurchase, handlePostAcknowledge and getOriginalPrice read from it.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Set by InitBillingHelper. launchPurchase casts it to Activity, so it must be an Activity
     * whenever a purchase is launched.
     */
    private Context context;
    /**
     * Set to this object in InitBillingHelper and null before that call; every report in the class
     * goes through it.
     */
    private BillingListener listener;

    // 单例
    private static volatile BillingHelper instance;

    private BillingHelper() {
    }

    /**
     * Double-checked locking: because the field is volatile, an instance built inside the
     * synchronized block is visible to threads that take the unlocked fast path.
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
     * Builds the client with pending one-time purchases allowed and automatic service
     * reconnection, sends purchase updates to onPurchasesUpdated, then starts connecting.
     */
    public void InitBillingHelper(Context ctx){
        // 启用支持一次性产品的挂起购买功能
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts() // 显式支持一次性产品购买完成后提醒
                .build();
        this.context=ctx;
        this.listener=this;
        billingClient = BillingClient.newBuilder(ctx)
                .enablePendingPurchases(params)
                .enableAutoServiceReconnection()
                .setListener(this::onPurchasesUpdated)
                .build();
        startConnection();
    }
    /**
     * Only an OK setup result leads on to the product query through onBillingSetupFinished; any
     * other code, and any disconnect, becomes an error event for Unity.
     */
    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("JKBilling", "JKBilling onBillingSetupFinished");
                    listener.onBillingSetupFinished();
                } else {
                    listener.onBillingError("Billing setup failed: " + result.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingError("Billing service disconnected");
            }
        });
    }
    /**
     * Every ID is requested as an in-app (INAPP) product. The callback runs asynchronously, so the
     * map is still unfilled when this method returns. On OK the list goes to
     * onProductDetailsQueried, which rebuilds the map; otherwise the debug message is reported as
     * a query failure.
     */
    public void queryProductDetails(List<String> productIds) {
        Log.d("JKBilling", "JKBilling  queryProductDetails");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, (result, detailsResult) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d("JKBilling", "JKBilling  queryProductDetails Ok");
                List<ProductDetails> productDetailsList = detailsResult.getProductDetailsList();
                listener.onProductDetailsQueried(productDetailsList);
            } else {
                listener.onBillingError("Query failed: " + result.getDebugMessage());
            }
        });
    }
    /**
     * Runs every in-app purchase the store currently returns through handlePurchase, so any left
     * unacknowledged or unconsumed get settled. A non-OK result is dropped with no report.
     */
    public void queryAndHandleUnfinishedPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase); // 自动确认或消耗
                }
            }
        });
    }
    /**
     * The product must already be in productDetailsMap, so this works only after the details query
     * has completed.
     */
    public void launchPurchase(String productId) {
        ProductDetails details = productDetailsMap.get(productId);
        if (details == null) {
            listener.onBillingError("Purchase failed: product not found");
            return;
        }

        // When the client is not connected, it reports an error, asks for a new connection and
        // returns; the purchase has to be launched again later.
        if (!billingClient.isReady()) {
            listener.onBillingError("Purchase failed: product not found");
            startConnection(); // 自动重连
            return;
        }
        // 启动购买流程
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(details)
                                .build()
                ))
                .build();

        // The result of launchBillingFlow is not checked here; the outcome arrives later in
        // onPurchasesUpdated.
        billingClient.launchBillingFlow((Activity) context, billingFlowParams);
    }
    /**
     * OK with a list settles each purchase, and USER_CANCELED gets its own event. Every other code
     * is reported as a failure with the debug message, and so is OK with a null list.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onBillingUserCancel();
        } else {
            listener.onBillingError("Purchase failed: " + result.getDebugMessage());
        }
    }
    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are handled. Pending or unspecified ones pass through without
        // any event.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 验证签名
            boolean isValid = Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
            // A failed check stops here, so the purchase is neither acknowledged nor consumed.
            if (!isValid) {
                listener.onBillingError( "验证失败，可能是伪造订单");
                return;
            }
            // 确认购买（Acknowledge）或消耗（Consume）
            if (!purchase.isAcknowledged()) {
                // 消耗品必须消耗，否则用户无法再次购买
                // 如果是非消耗品，也必须 Acknowledge
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Success is reported only after the acknowledgement returns OK. A failed
                // acknowledgement ends the chain, so the item is not consumed.
                billingClient.acknowledgePurchase(ackParams, ackResult -> {
                    if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onPurchaseSuccess(purchase);
                        handlePostAcknowledge(purchase);
                    } else {
                        listener.onBillingError("Acknowledge failed: " + ackResult.getDebugMessage());
                    }
                });
            } else {
                // An already-acknowledged purchase skips the network call but still reports
                // success and moves on to consumption. As a result, every pass of a PURCHASED
                // purchase through this method reports success.
                listener.onPurchaseSuccess(purchase);
                handlePostAcknowledge(purchase);
            }
        }
    }
    /**
     * Chooses the follow-up step per product from its cached details. INAPP products are consumed;
     * SUBS products only notify Unity with 'productId.purchaseTime'. Products missing from the map
     * are skipped, so a purchase whose details were never loaded stays acknowledged but is not
     * consumed.
     */
    private void handlePostAcknowledge(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            ProductDetails details = productDetailsMap.get(productId);
            if (details == null) continue;
            if (details.getProductType().equals(BillingClient.ProductType.INAPP)) {
                // 消耗式商品自动消耗
                consumePurchase(purchase);
            } else if (details.getProductType().equals(BillingClient.ProductType.SUBS)) {
                // 订阅商品：确认已加入Acknowledge
                JKSDK.NoticeUnity("SubscriptionConfirmed", productId+"."+purchase.getPurchaseTime());
                Log.d("JKBilling", "JKBilling 订阅已确认: " + productId);
            }
        }
    }
    // 消耗商品（仅 consumable）
    private void consumePurchase(Purchase purchase) {
        // Consumption is keyed by the purchase token. On OK, onPurchaseConsumed sends the grant
        // event; on failure the debug message is reported and the purchase stays acknowledged.
        String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, (result, token) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseConsumed(purchase);
            } else {
                listener.onBillingError("Consume failed: " + result.getDebugMessage());
            }
        });
    }
    /**
     * Ends the connection only if the client is ready; the client reference itself is kept.
     */
    public void destroy() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
    /**
     * Returns the formatted one-time price from the cached details. It returns '-' when the ID is
     * not cached or has no one-time offer; for example, an ID that was never queried yields '-'.
     */
    public final String getOriginalPrice(String productId) {
        ProductDetails details = productDetailsMap.get(productId);
        if (details == null) {
            return "-";
        }

        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }

        return "-";
    }
    /**
     * Queries subscription purchases and returns the product IDs of those that are both PURCHASED
     * and acknowledged. A purchase with several products adds all of them, and IDs are not
     * deduplicated.
     */
    public void getActiveSubscriptions(ActiveSubscriptionsCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            List<String> activeProducts = new ArrayList<>();

            // On a non-OK result the list stays empty but is still delivered.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    int state = purchase.getPurchaseState();
                    boolean isAck = purchase.isAcknowledged();
                    if (state == Purchase.PurchaseState.PURCHASED && isAck) {
                        activeProducts.addAll(purchase.getProducts());
                    }
                }
            }

            // 回调最终结果（永远都返回）
            callback.onResult(activeProducts);
        });
    }
    public interface ActiveSubscriptionsCallback {
        void onResult(List<String> activeProductIds);
    }
    //初始化完成后查询
    @Override
    public void onBillingSetupFinished() {
        // Fixed list of fourteen product IDs, all queried as in-app products; an ID must appear
        // here to become purchasable through launchPurchase.
        List<String> productIds = List.of( 
            "1gold", "2gold", "3gold", 
            "1first", "4gold", "5gold", "6gold",
            "equipitempack", "monthcardnew", "monthcard",
            "monthcardext", "powerpassext", "powerpassextsuper",
            "warorder"
        );
        queryProductDetails(productIds);
    }
    @Override
    public void onProductDetailsQueried(List<ProductDetails> detailsList) {
        Log.d("JKBilling", "JKBilling onProductDetailsQueried: " + detailsList.size());
        // An empty result keeps the previous map. A non-empty one replaces it completely, dropping
        // any IDs absent from the new list.
        if (!detailsList.isEmpty()) {
            productDetailsMap.clear();
             for (ProductDetails details : detailsList) {
                productDetailsMap.put(details.getProductId(), details);
            }
        }
    }
    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        Log.d("JKBilling", "JKBilling onPurchaseSuccess:");
        // Only the first product ID is sent to Unity, and an empty product list sends nothing.
        List<String> products = purchase.getProducts();
        if (!products.isEmpty()) {
            String productId = products.get(0);
            JKSDK.NoticeUnity("OnPurchaseSuccess", productId);
        }
    }
    @Override
    public void onPurchaseConsumed(Purchase purchase) {
        // Logs an analytics event, then sends 'productId.purchaseTime'; for example, '1gold' with
        // purchase time 12345 gives '1gold.12345'. The time distinguishes repeated purchases of
        // the same product.
        List<String> products = purchase.getProducts();
        if (!products.isEmpty()) {
            String productId = products.get(0);
            GoogleAnalytics.logEvent("consumePurchase");
            JKSDK.NoticeUnity("OnPurchaseConsumed", productId+"."+purchase.getPurchaseTime());
        }
    }
    @Override
    public void onBillingError(String errorMessage) {
        Log.d("JKBilling", "JKBilling onBillingError:"+errorMessage);
        // Every failure path in the class ends here, so Unity receives all errors under one event
        // name, with the message text as payload.
        JKSDK.NoticeUnity("OnPurchaseFailed", errorMessage);
    }
    @Override
    public void onBillingUserCancel() {
        Log.d("JKBilling", "JKBilling onBillingUserCanceled");
        // Cancellation is sent with an empty payload.
        JKSDK.NoticeUnity("OnBillingUserCancel", "");
    }
}
