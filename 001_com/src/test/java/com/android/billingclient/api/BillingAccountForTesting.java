// Test-only: the one way to make the Play Billing stand-in own a purchase or pay a flow. It lies among
// the tests, in the stand-in's package, and sets its package-private state; nothing shipped reaches it.
package com.android.billingclient.api;

public final class BillingAccountForTesting {
    private BillingAccountForTesting() {
    }

    /** The account owns nothing and the next flow answers unpaid. */
    public static void reset() {
        BillingClient.OWNED.clear();
        BillingClient.payNextFlow = false;
    }

    /** The account owns a purchase of productId in the given Purchase.PurchaseState. */
    public static void addOwnedPurchase(String productId, int purchaseState) {
        BillingClient.OWNED.add(BillingClient.newPurchase(productId, purchaseState));
    }

    /** The next purchase flow pays instead of answering unpaid. */
    public static void payNextFlow() {
        BillingClient.payNextFlow = true;
    }
}
