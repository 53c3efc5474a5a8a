/*
 * Checks StoreController's ordering and failure paths. These are a purchases query running before
 * queued fetches, purchases refused while a flow runs or for unfetched products, paid but not
 * pending purchases being restored, and callbacks without a connection.
 */
package com.talvoto.androidservices;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingAccountForTesting;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class StoreControllerTest extends ServicesTestCase
{
    /**
     * Clears the "connected true" record so each test lists only what follows the connect.
     */
    StoreController connectedStore()
    {
        StoreController store = new StoreController(activity);
        store.addEventListener(this);
        store.connect();
        idle();
        calls.clear();
        return store;
    }

    @Test
    public void aPurchasesQueryGoesBeforeQueuedProductFetches()
    {
        StoreController store = connectedStore();
        store.queueProductFetch("remove_ads");
        store.queryPurchases();
        idle();
        // The query was issued after the fetch was queued, yet its records come first, and the
        // fetch runs without processQueue.
        assertEquals(Arrays.asList("startedRestoring", "finishedRestoring true", "productFetched remove_ads €2.49 249 EUR"), calls);
    }

    @Test
    public void aSecondPurchaseWhileOneIsInProgressAndAnUnfetchedProductFail()
    {
        StoreController store = connectedStore();
        // The product is not fetched yet, so this fails at once with Unknown product.
        store.purchaseProduct(activity, "gems_small");
        store.queueProductFetch("gems_small");
        store.processQueue();
        idle();
        store.purchaseProduct(activity, "gems_small");
        // Called before the looper runs, while gems_small's flow is still open.
        store.purchaseProduct(activity, "gems_large");
        idle();
        store.purchaseProduct(activity, "gems_large");
        assertEquals(Arrays.asList("purchaseFailed gems_small 'Unknown product'", "productFetched gems_small $0.99 99 USD",
                "purchaseFailed gems_large 'Purchase flow already in progress'", "purchaseFailed gems_small ''",
                "purchaseFailed gems_large 'Unknown product'"), calls);
    }

    @Test
    public void aPaidPurchaseSucceedsIsRestoredAndConsumedButAPendingOneIsNot()
    {
        // A pending purchase of remove_ads, which must not be restored.
        BillingAccountForTesting.addOwnedPurchase("remove_ads", Purchase.PurchaseState.PENDING);
        BillingAccountForTesting.payNextFlow();
        StoreController store = connectedStore();
        store.queueProductFetch("gems_large");
        store.processQueue();
        idle();
        store.purchaseProduct(activity, "gems_large");
        idle();
        store.queryPurchases();
        idle();
        store.consumePurchaseForTesting("gems_large");
        // Gives the consume 100 ms of looper time, after which the second query restores nothing.
        idleFor(100);
        store.queryPurchases();
        idle();
        assertEquals(Arrays.asList("productFetched gems_large $9.99 999 USD", "purchaseSucceeded gems_large",
                "startedRestoring", "purchaseRestored gems_large", "finishedRestoring true",
                "startedRestoring", "finishedRestoring true"), calls);
    }

    @Test
    public void notConnectedRestoringFailsAndFetchesFailTwoSecondsLater()
    {
        StoreController store = new StoreController(activity);
        store.addEventListener(this);
        store.queryPurchases();
        store.queueProductFetch("gems_small");
        store.processQueue();
        // Without a connection the restore fails at once with no start record, and the fetch
        // failure comes only at 2000 ms.
        idleFor(1999);
        assertEquals(Collections.singletonList("finishedRestoring false"), calls);
        idleFor(1);
        assertEquals(Arrays.asList("finishedRestoring false", "productFetchFailed gems_small"), calls);
    }
}
