// Stand-in for the Play Billing library (see README.md): only what the project calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    /**
     * Only two states are defined here, unlike Play Billing, which also has UNSPECIFIED_STATE as
     * 0.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{productId=" + productId + ", purchaseToken=" + purchaseToken + ", purchaseState=" + purchaseState + ", acknowledged=" + acknowledged + "}";
    }
}
