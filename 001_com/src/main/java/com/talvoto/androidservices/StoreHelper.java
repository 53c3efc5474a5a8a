/*
 * Wraps a Play Billing BillingClient for one-time "inapp" products: connecting, fetching product
 * details, querying owned purchases, launching a purchase, consuming and acknowledging. Results of
 * connect, fetchProducts and queryPurchases are posted to the caller's completion handlers on the
 * main looper. Purchase-flow outcomes go to the handler set with setPurchaseFlowCompletionHandler,
 * from launchPurchaseFlow or onPurchasesUpdated. connect must come first, because the other calls
 * use billingClient directly. fetchProducts fills productDetailsMap, which launchPurchaseFlow
 * needs, and handlePurchase fills purchasesMap, which consumePurchase needs.
 */
package com.talvoto.androidservices;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class StoreHelper implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Used to build the BillingClient; launchPurchaseFlow takes its own activity argument for the
     * billing UI.
     */
    private final Activity activity;

    private boolean disposed = false;
    private BillingClient billingClient;
    /**
     * True only between a successful setup callback and the next disconnect or connect call.
     */
    private boolean connected = false;
    /**
     * Maps product id to details from earlier fetches. Entries are overwritten, never removed, and
     * launchPurchaseFlow rejects ids missing here.
     */
    private final HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Maps product id to its latest Purchase. It is cleared at the start of each queryPurchases
     * and refilled by handlePurchase, so consumePurchase works only for products seen since then.
     */
    private final HashMap<String, Purchase> purchasesMap = new HashMap<>();
    /**
     * Allows one purchase flow at a time. launchPurchaseFlow sets it, and it is cleared when
     * onPurchasesUpdated resolves the flow or the product is unknown.
     */
    boolean purchaseFlowInProgress = false;
    /**
     * Empty whenever no flow is in progress; it names the product when a failure arrives without
     * any purchases.
     */
    String purchaseFlowProductId = "";
    boolean purchasePending = false; // Set while a purchase has been made but is not yet complete
    /**
     * Receives each purchase-flow outcome; while it is null, outcomes are dropped.
     */
    PurchaseFlowCompletionHandler purchaseFlowCompletionHandler;

    public StoreHelper(Activity activity)
    {
        this.activity = activity;
    }

    public void dispose()
    {
        disposed = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public interface ConnectCompletionHandler
    {
        void onCompletion(boolean success, String debugMessage);
    }

    /**
     * Each call builds a fresh BillingClient with this object as the purchases listener, so
     * onPurchasesUpdated receives the results of launched flows. Pending one-time purchases are
     * enabled on the client.
     */
    public void connect(ConnectCompletionHandler completionHandler)
    {
        // Completions are posted through this main-looper handler, so the caller's handler always
        // runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Debug.Log("StoreHelper.connect()");

        // Cleared before the new client starts, so isConnected reports false until setup succeeds.
        connected = false;

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases(pendingPurchasesParams).enableAutoServiceReconnection().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response other than OK counts as failure and passes the library's debug
                // message on; connected stays false.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Debug.Log("StoreHelper BillingClient.startConnection failed: with responseCode: " + billingResult.getResponseCode() + ", debugMessage: " + billingResult.getDebugMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (completionHandler != null) {
                                completionHandler.onCompletion(false, billingResult.getDebugMessage());
                            }
                        }
                    });
                    return;
                }

                // Set before posting, so isConnected already returns true by the time the
                // completion runs.
                connected = true;

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (completionHandler != null) {
                            completionHandler.onCompletion(true, null);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Debug.Log("StoreHelper BillingClient.onBillingServiceDisconnected");
                // Only the flag is cleared and no completion handler is called, so callers learn
                // of the drop through isConnected.
                connected = false;
            }
        });
    }

    public interface FetchProductsCompletionHandler
    {
        void onCompletion(List<StoreProduct> productDetails);
    }

    /**
     * Requires an earlier successful connect, since it calls billingClient directly.
     */
    public void fetchProducts(List<String> productIds, FetchProductsCompletionHandler completionHandler)
    {
        final Handler handler = new Handler(Looper.getMainLooper());

        // query product details async
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        // Every id is queried as an "inapp" product.
        builder.setProductList(
            productIds.stream()
                .map(productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType("inapp")
                            .setProductId(productId)
                            .build()
                )
                .collect(Collectors.toList())
        );
        billingClient.queryProductDetailsAsync(builder.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                // On failure the caller gets null rather than an empty list, so it can tell a
                // failed query from one that found no products.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Debug.Log("StoreHelper BillingClient.queryProductDetailsAsync failed with responseCode: " + billingResult.getResponseCode() + ", debugMessage: " + billingResult.getDebugMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completionHandler != null) {
                                completionHandler.onCompletion(null);
                            }
                        }
                    });
                    return;
                }

                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                final ArrayList<StoreProduct> result = new ArrayList<>();
                // Ids the store does not know are simply absent from the list. Each returned
                // product is cached in productDetailsMap so it can be bought later.
                for (ProductDetails productDetails : productDetailsList) {
                    StoreProduct product = new StoreProduct("inapp", productDetails);
                    Debug.Log("StoreHelper Got product details: " + product);
                    result.add(product);
                    productDetailsMap.put(product.getProductId(), productDetails);
                }

                // Forward result to the completion handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionHandler != null) {
                            completionHandler.onCompletion(result);
                        }
                    }
                });
            }
        });
    }

    public interface QueryPurchasesCompletionHandler
    {
        void onCompletion(List<StorePurchase> purchases);
    }

    public void queryPurchases(QueryPurchasesCompletionHandler completionHandler)
    {
        final Handler handler = new Handler(Looper.getMainLooper());

        // Cleared before the query, so consumePurchase finds nothing while the query runs or after
        // it fails.
        purchasesMap.clear();

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // Only "inapp" purchases are queried.
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                // Failure yields null, as in fetchProducts.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Debug.Log("StoreHelper BillingClient.queryPurchasesAsync failed with responseCode: " + billingResult.getResponseCode() + ", debugMessage: " + billingResult.getDebugMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completionHandler != null) {
                                completionHandler.onCompletion(null);
                            }
                        }
                    });
                    return;
                }

                final ArrayList<StorePurchase> result = new ArrayList<>();
                // handlePurchase records each purchase in purchasesMap and also acknowledges any
                // that are purchased but unacknowledged, so a restore also completes
                // acknowledgement.
                for (Purchase purchase : purchases) {
                    result.addAll(handlePurchase(purchase));
                }

                // Forward result to the completion handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionHandler != null) {
                            completionHandler.onCompletion(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the token recorded by handlePurchase; unknown ids are logged and ignored. The
     * outcome is only logged, and the entry stays in purchasesMap afterwards.
     */
    public void consumePurchase(String productId)
    {
        Debug.Log("StoreHelper.consumePurchase: " + productId);

        Purchase purchase = purchasesMap.get(productId);
        if (purchase == null)
        {
            Debug.Log("StoreHelper.consumePurchase item not owned: " + productId);
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();


        ConsumeResponseListener responseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Debug.Log("StoreHelper.consumePurchase failed: " + productId + ", responseCode: " + result.getResponseCode() + ", debugMessage: " + result.getDebugMessage());
                    return;
                } else
                {
                    Debug.Log("StoreHelper.consumePurchase success: " + productId);
                }
            }
        };

        billingClient.consumeAsync(consumeParams, responseListener);
    }

    public boolean isPurchaseFlowInProgress()
    {
        return purchaseFlowInProgress;
    }

    public interface PurchaseFlowCompletionHandler
    {
        void onCompleted(String productId, StorePurchase purchase, String errorMessage); // Normally purchase is non-null; if it's null, errorMessage should be shown
    }

    public void setPurchaseFlowCompletionHandler(PurchaseFlowCompletionHandler handler)
    {
        purchaseFlowCompletionHandler = handler;
    }

    /**
     * A second call during a flow reports "Purchase flow already in progress" at once and leaves
     * the running flow's state untouched. The product must have been fetched first; otherwise the
     * state is reset and "Unknown product" is reported. A launched flow reports its outcome later
     * in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity activity, String productId)
    {
        if (purchaseFlowInProgress)
        {
            if (purchaseFlowCompletionHandler != null)
            {
                purchaseFlowCompletionHandler.onCompleted(productId, null, "Purchase flow already in progress");
            }
            return;
        }

        purchaseFlowInProgress = true;
        purchaseFlowProductId = productId;

        final ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
                    .build();
            // The flag stays set until onPurchasesUpdated delivers the outcome.
            billingClient.launchBillingFlow(activity, flowParams);
        } else {
            purchaseFlowInProgress = false;
            purchaseFlowProductId = "";
            if (purchaseFlowCompletionHandler != null) {
                purchaseFlowCompletionHandler.onCompleted(productId, null, "Unknown product");
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Updates are accepted only while a flow is open or an earlier purchase is pending;
        // anything else is logged and dropped.
        if (!purchaseFlowInProgress && !purchasePending)
        {
            Debug.Log("StoreHelper.onPurchasesUpdated called when not expected");
            return;
        }

        Debug.Log("StoreHelper.onPurchasesUpdated: responseCode " + billingResult.getResponseCode() + ", debugMessage: " + billingResult.getDebugMessage());

        boolean complete = false;
        boolean purchased = false;
        // Each product of each purchase is reported to the handler with an empty error, whatever
        // its state. complete records that at least one was reported.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                }
                Debug.Log("StoreHelper.onPurchasesUpdated purchase: " + purchase.toString());
                ArrayList<StorePurchase> storePurchases = handlePurchase(purchase);
                for (StorePurchase storePurchase : storePurchases) {
                    if (purchaseFlowCompletionHandler != null) {
                        purchaseFlowCompletionHandler.onCompleted(storePurchase.getProductId(), storePurchase, "");
                    }
                    complete = true;
                }
            }
        }

        String errorMessage = "";

        // Worked case: the user backs out, so the code is USER_CANCELED and there are no
        // purchases. complete stays false, and the handler gets the flow's product id, a null
        // purchase and an empty message, which the controller forwards as onPurchaseFailed with
        // "". Any other code gives the generic error text.
        if (!complete) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                errorMessage = "An error occurred during purchase. If the issue persists, please try restarting the game and try again later.";
            }

            if (purchaseFlowCompletionHandler != null) {
                purchaseFlowCompletionHandler.onCompleted(purchaseFlowProductId, null, errorMessage);
            }
            purchaseFlowInProgress = false;
            purchaseFlowProductId = "";
            return;
        }

        // If any reported purchase is in PURCHASED state, the flow is fully done. Otherwise
        // purchasePending stays set so that later updates for that purchase are not dropped by the
        // check above.
        if (purchased)
        {
            Debug.Log("StoreHelper.onPurchasesUpdated purchase succeeded and is complete");
            purchaseFlowInProgress = false;
            purchaseFlowProductId = "";
            purchasePending = false;
        } else {
            Debug.Log("StoreHelper.onPurchasesUpdated purchase succeeded but is not complete");
            purchaseFlowInProgress = false;
            purchaseFlowProductId = "";
            purchasePending = true;
        }
    }

    /**
     * Returns one StorePurchase per product id in the purchase, each recorded in purchasesMap
     * against the same Purchase. A PURCHASED purchase that is not yet acknowledged is
     * acknowledged, with this object receiving the response; other states are returned without
     * acknowledging.
     */
    ArrayList<StorePurchase> handlePurchase(Purchase purchase) {
        ArrayList<StorePurchase> result = new ArrayList<>();

        List<String> productIds = purchase.getProducts();
        for (String productId : productIds) {
            // Remember the purchase so it can be consumed later
            purchasesMap.put(productId, purchase);

            StorePurchase storePurchase = new StorePurchase("inapp", productId, purchase);
            result.add(storePurchase);
            Debug.Log("StoreHelper.handlePurchase: Parsed purchase data: " + storePurchase);
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge purchase, if necessary
                Debug.Log("StoreHelper.handlePurchase: Acknowledging purchase");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The response only reaches onAcknowledgePurchaseResponse, which logs it; the
                // result list is returned without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            } else {
                Debug.Log("StoreHelper.handlePurchase: Purchase already acknowledged");
                return result;
            }
        }

        return result;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Debug.Log("StoreHelper.onAcknowledgePurchaseResponse, responseCode: " + result.getResponseCode());
    }
}
