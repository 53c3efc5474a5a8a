/*
 * Keeps one Play Billing purchase's product id, item type and a simplified purchase state for the
 * game to read.
 */
package com.talvoto.androidservices;

import com.android.billingclient.api.Purchase;

public class StorePurchase
{
    String itemType;
    String productId;
    int purchaseState;

    public String getProductId()
    {
        return productId;
    }
    public int getPurchaseState()
    {
        return purchaseState;
    }

    /**
     * Every state other than PURCHASED becomes 2, not only pending ones; itemType is kept only for
     * toString.
     */
    public StorePurchase(String itemType, String productId, Purchase purchase)
    {
        this.itemType = itemType;
        this.productId = productId;

        // The state as in Play's purchase data: 0 for purchased, 2 for pending.
        purchaseState = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? 0 : 2;
    }

    public String toString()
    {
        return "StorePurchase:{ productId: " + productId + ", itemType: " + itemType + ", purchaseState: " + purchaseState + " }";
    }
}
