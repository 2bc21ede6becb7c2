// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (Play Billing Library 3).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
