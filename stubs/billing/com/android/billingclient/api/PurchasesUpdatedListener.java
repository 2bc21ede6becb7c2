// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing Library 3):
// told how a purchase flow ended; the list is null when nothing was bought.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
