/*
 * Adapts the Play billing helper to a listener-based store interface and sends every helper result
 * to each registered IStoreControllerEventListener. The constructor routes purchase-flow results
 * to onPurchaseSucceeded or onPurchaseFailed, and connect() reports onConnected. Purchase restores
 * and product fetches are queued, and processQueue runs them one at a time. A pending purchases
 * query always goes before queued product ids. Each completion clears processingQueue and calls
 * processQueue again, so work queued in the meantime is drained. Ids added by queueProductFetch
 * wait until processQueue runs, either when called directly or through queryPurchases.
 */
package com.talvoto.androidservices;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class StoreController implements IStoreController
{
    /**
     * Listeners receive callbacks in registration order, and duplicates are not filtered, so a
     * listener added twice gets every event twice.
     */
    private ArrayList<IStoreControllerEventListener> eventListeners = new ArrayList<>();
    private StoreHelper helper;
    /**
     * Set by queryPurchases and cleared as soon as processQueue picks the query up, so several
     * queryPurchases calls made while a query is running collapse into a single later query.
     */
    private boolean purchasesQueryQueued = false;
    /**
     * Product ids waiting for the next fetch; processQueue takes the whole list as one batch, and
     * repeated ids are kept as they are.
     */
    private ArrayList<String> productFetchQueue = new ArrayList<>();
    /**
     * True while a helper query is outstanding; it stops processQueue from starting a second query
     * until the completion handler resets it.
     */
    private boolean processingQueue = false;

    public StoreController(Activity activity)
    {
        helper = new StoreHelper(activity);
        // Every purchase result comes back through this one handler. StoreHelper passes a null
        // purchase with an error message on failure, and an empty message when the user cancelled.
        helper.setPurchaseFlowCompletionHandler(new StoreHelper.PurchaseFlowCompletionHandler() {
            @Override
            public void onCompleted(String productId, StorePurchase purchase, String errorMessage)
            {
                if (purchase != null)
                {
                    Debug.Log("StoreController purchase flow completed");
                    for (IStoreControllerEventListener listener : eventListeners)
                    {
                        // A purchase state of 0 is reported as success. Any other state goes to
                        // onPurchaseFailed with an empty message, under the product id the helper
                        // passed in.
                        if (purchase.getPurchaseState() == 0)
                        {
                            listener.onPurchaseSucceeded(purchase.getProductId());
                        } else
                        {
                            Debug.Log("StoreController purchase " + purchase.getProductId() + " had state " + purchase.getPurchaseState());
                            listener.onPurchaseFailed(productId, "");
                        }
                    }
                } else {
                    Debug.Log("StoreController purchase flow failed: " + productId + ", error: " + errorMessage);
                    for (IStoreControllerEventListener listener : eventListeners)
                    {
                        listener.onPurchaseFailed(productId, errorMessage);
                    }
                }
            }
        });
    }

    @Override
    public String storeName()
    {
        return "Play";
    }

    @Override
    public String fetchErrorMessage()
    {
        return "There was a problem communicating with Play Store. Please make sure that you are connected to the internet and that your account is set up for purchases.";
    }

    @Override
    public boolean isPurchaseFlowInProgress()
    {
        // Both this and isConnected report false after dispose, because the helper reference is
        // dropped.
        return helper != null && helper.isPurchaseFlowInProgress();
    }

    @Override
    public boolean isConnected()
    {
        return helper != null && helper.isConnected();
    }

    @Override
    public void dispose()
    {
        // Listeners are cleared first so that callbacks arriving after disposal reach nobody. The
        // helper is nulled, so connect returns early and processQueue treats the store as not
        // connected.
        eventListeners.clear();
        if (helper != null)
        {
            helper.dispose();
            helper = null;
        }
    }

    @Override
    public void connect()
    {
        if (helper == null)
        {
            Debug.Log("StoreController.connect: helper is null, which should never happen");
            return;
        }

        // The helper posts this completion to the main looper. Every listener gets onConnected
        // with the same success flag, whether or not the connection worked.
        helper.connect(new StoreHelper.ConnectCompletionHandler() {
            @Override
            public void onCompletion(boolean success, String debugMessage)
            {
                if (success)
                {
                    Debug.Log("StoreController: Connected to store service");
                } else
                {
                    Debug.Log("StoreController: Could not connect to store service: " + debugMessage);
                }
                for (IStoreControllerEventListener listener : eventListeners)
                {
                    listener.onConnected(success);
                }
            }
        });
    }

    @Override
    public void addEventListener(IStoreControllerEventListener listener)
    {
        eventListeners.add(listener);
    }

    @Override
    public void queryPurchases()
    {
        Debug.Log("StoreController: Queue query purchases");
        // The flag is set before processQueue so that, if a query is already running, the request
        // is not lost but is picked up when that query completes.
        purchasesQueryQueued = true;
        processQueue();
    }

    @Override
    public void queueProductFetch(String productId)
    {
        // Only queues the id; nothing is fetched until processQueue runs, and a purchases query
        // queued at the same time goes first.
        productFetchQueue.add(productId);
    }

    @Override
    public void processQueue()
    {
        // Re-entrancy guard: work queued while a query is outstanding is handled when the
        // completion handler calls processQueue again.
        if (processingQueue)
        {
            return;
        }

        if (purchasesQueryQueued)
        {
            purchasesQueryQueued = false;

            // With no connection, the restore is reported as finished with failure at once. The
            // method then returns without touching the product queue, which waits for a later
            // call.
            if (helper == null || !helper.isConnected())
            {
                Debug.Log("StoreController not connected, skipping query purchases");
                for (IStoreControllerEventListener listener : eventListeners)
                {
                    listener.onFinishedRestoringPurchases(false); // 'fail' since we're not connected
                }
                return;
            }

            Debug.Log("StoreController: Going to query purchases");
            // Set only once the query is actually issued, so the not-connected path above leaves
            // the controller free to process again.
            processingQueue = true;

            helper.queryPurchases(new StoreHelper.QueryPurchasesCompletionHandler() {
                @Override
                public void onCompletion(List<StorePurchase> purchases)
                {
                    // A null list means the helper's query failed. An empty list still produces
                    // the started/finished pair with success and no restored products.
                    if (purchases != null)
                    {
                        Debug.Log("StoreController: Found " + purchases.size() + " purchases");
                        for (IStoreControllerEventListener listener : eventListeners)
                        {
                            listener.onStartedRestoringPurchases();
                        }

                        // Restore callbacks fall between the started and finished notifications.
                        // Only state 0 leads to onPurchaseRestored; other states are logged and
                        // skipped.
                        for (StorePurchase purchase : purchases)
                        {
                            for (IStoreControllerEventListener listener : eventListeners)
                            {
                                if (purchase.getPurchaseState() == 0)
                                {
                                    listener.onPurchaseRestored(purchase.getProductId());
                                } else
                                {
                                    Debug.Log("Purchase " + purchase.getProductId() + " had state " + purchase.getPurchaseState());
                                }
                            }
                        }
                        for (IStoreControllerEventListener listener : eventListeners)
                        {
                            listener.onFinishedRestoringPurchases(true);
                        }
                    } else
                    {
                        Debug.Log("StoreController got null purchases");
                        for (IStoreControllerEventListener listener : eventListeners)
                        {
                            listener.onFinishedRestoringPurchases(false);
                        }
                    }
                    // Clearing the flag before recursing lets a queued product fetch, or a query
                    // requested during this one, start immediately.
                    processingQueue = false;
                    processQueue();
                }
            });
        } else if (productFetchQueue.size() > 0)
        {
            // The queue is copied and cleared before the connection check, so ids leave the queue
            // even when the fetch is skipped. Failures are reported for this snapshot only.
            final ArrayList<String> productIds = new ArrayList<String>(productFetchQueue);
            productFetchQueue.clear();

            if (helper == null || !helper.isConnected())
            {
                Debug.Log("StoreController not connected, skipping fetch products");
                // 'Report' this after a 2 sec delay in a later frame
                ReportFailedProductFetch(productIds);
                return;
            }

            Debug.Log("StoreController: Going to fetch products: " + productIds);
            processingQueue = true;

            // On success, only products the store returned get onProductFetched; requested ids
            // missing from the result get no callback. Only a null result reports every requested
            // id as failed.
            helper.fetchProducts(productIds, new StoreHelper.FetchProductsCompletionHandler() {
                @Override
                public void onCompletion(List<StoreProduct> products)
                {
                    if (products != null)
                    {
                        Debug.Log("StoreController: Fetched " + products.size() + " products");
                        for (StoreProduct product : products)
                        {
                            for (IStoreControllerEventListener listener : eventListeners)
                            {
                                listener.onProductFetched(product.getProductId(), product.getPrice(), product.getPriceInCents(), product.getCurrencyCode());
                            }
                        }
                    } else {
                        Debug.Log("StoreController: Product fetch failed");
                        ReportFailedProductFetch(productIds);
                    }
                    processingQueue = false;
                    processQueue();
                }
            });
        }
    }

    /**
     * Creates a Handler on the calling thread's looper, so it must be called on a thread that has
     * one. After 2000 ms each listener gets onProductFetchFailed once per id, in list order.
     */
    void ReportFailedProductFetch(ArrayList<String> productIds)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                for (String productId : productIds)
                {
                    for (IStoreControllerEventListener listener : eventListeners)
                    {
                        listener.onProductFetchFailed(productId, "Couldn't fetch products.");
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void purchaseProduct(Activity activity, String productId)
    {
        // Nothing is returned here. The outcome arrives later through the purchase-flow handler
        // set in the constructor, and the product must already have been fetched.
        helper.launchPurchaseFlow(activity, productId);
    }

    @Override
    public void consumePurchaseForTesting(String productId)
    {
        // The 100 ms delay defers the consume to a later message on the calling thread's looper.
        // The helper can only consume products it has recorded from a purchases query or a
        // purchase update.
        Handler handler = new Handler();
        Debug.Log("StoreController consumePurchaseForTesting: " + productId);
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                helper.consumePurchase(productId);
            }
        }, 100);
    }

    @Override
    public boolean shouldDisposeWhenGoingToBackground()
    {
        // Always false: callers are told not to dispose this controller when the app goes to the
        // background.
        return false;
    }
}
