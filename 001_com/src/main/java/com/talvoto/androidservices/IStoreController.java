/*
 * Declares what a store backend must provide: connect and dispose, purchase queries, a
 * product-fetch queue that runs when processQueue is called, purchases started from an activity,
 * and consuming a purchase by SKU.
 */
package com.talvoto.androidservices;

import android.app.Activity;

public interface IStoreController
{
    String storeName();

    boolean shouldDisposeWhenGoingToBackground();
    void addEventListener(IStoreControllerEventListener listener);
    void connect();
    void dispose();

    boolean isConnected();
    boolean isPurchaseFlowInProgress();

    void queryPurchases();
    void queueProductFetch(String sku);
    void processQueue();

    String fetchErrorMessage();

    void purchaseProduct(Activity activity, String sku);

    void consumePurchaseForTesting(String sku);
}
