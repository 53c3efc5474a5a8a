/*
 * Callbacks a store controller sends to the game: the connect result, each product's price text
 * with its price in cents and currency, the start, items and end of a restore, and each purchase's
 * outcome.
 */
package com.talvoto.androidservices;

/**
 * Implemented by the game to hear from an IStoreController.
 */
public interface IStoreControllerEventListener
{
    void onConnected(boolean success);

    void onProductFetched(String productId, String price, int priceInCents, String currencyCode);
    void onProductFetchFailed(String productId, String errorMessage);

    void onStartedRestoringPurchases();
    void onPurchaseRestored(String productId);
    void onFinishedRestoringPurchases(boolean success);

    void onPurchaseSucceeded(String productId);
    void onPurchaseFailed(String productId, String errorMessage);
}
