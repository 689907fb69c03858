/*
 * Callbacks for billing connection, product details, purchase, consumption, error and cancellation
 * events; BillingHelper implements them and sends its events to itself.
 */
package com.gartanex.Billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingListener {
    void onBillingSetupFinished();//初始化完成后
    void onProductDetailsQueried(List<ProductDetails> productDetails);//查询商品详情
    void onPurchaseSuccess(Purchase purchase);//商品购买成功，确认到账
    void onPurchaseConsumed(Purchase purchase);//一次性商品消耗
    void onBillingError(String errorMessage);//返回错误
    void onBillingUserCancel();//取消购买

}
