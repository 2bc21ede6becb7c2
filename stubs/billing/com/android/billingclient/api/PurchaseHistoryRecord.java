// Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (Play Billing Library 3): one
// purchase the billing stand-in's store has made in this process. The app reads none of its members.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(Purchase purchase) {
        originalJson = purchase.getOriginalJson();
        signature = purchase.getSignature();
    }
}
