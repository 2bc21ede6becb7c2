/*
 * Callbacks that BillingManager makes to its owner: connection ready, cached purchases found, new
 * purchases completed, acknowledgement finished.
 */
package co.torrivik.screentime.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingProvider {

        void getBillingManager();
        void alreadyPurchased(Purchase.PurchasesResult purchasesResult);
        void successfullyPurchased(List<Purchase> purchasesList);
        void successfullyAcknowledgePurchased(Purchase purchase);
}
