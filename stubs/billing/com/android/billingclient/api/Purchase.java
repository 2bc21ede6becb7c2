// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 3): a purchase made in the
// billing stand-in's store. Its JSON is built here; the store has no signing key, so the "signature"
// is the Base64 SHA-256 digest of that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    final String type;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String packageName, String sku, String type, long purchaseTime,
             String purchaseToken, boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.type = type;
        this.purchaseTime = purchaseTime;
        // Always PURCHASED here, where the library's purchases can also be PENDING.
        this.purchaseState = PurchaseState.PURCHASED;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        try {
            originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", purchaseTime)
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", purchaseToken)
                    .put("autoRenewing", BillingClient.SkuType.SUBS.equals(type))
                    .put("acknowledged", acknowledged)
                    .toString();
            signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Purchase acknowledged() {
        return new Purchase(orderId, packageName, sku, type, purchaseTime, purchaseToken, true);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Only PURCHASED (1) is defined; the library also has UNSPECIFIED_STATE (0) and PENDING (2).
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    /** What queryPurchases answers: a response code and the purchases owned (null when it failed). */
    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
