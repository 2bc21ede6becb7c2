// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 3). There is no Play
// Store here, so this class is the store: it offers the products of catalogue.properties (beside this
// file, read from the class path) and answers UNPAID: a purchase flow always ends with USER_CANCELED and
// no purchase, and queryPurchases returns what the store holds, which is nothing unless a test put a
// purchase there (the store's state is package-private for that). Every listener is called on the main
// looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class BillingClient {
    private static final String TAG = "BillingClient";

    /**
     * The values match the library's codes, but only these five are defined here.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Only the subscription type is defined; the library also has INAPP ("inapp").
     */
    public interface SkuType {
        String SUBS = "subs";
    }

    // The store, shared by every client of this process as one store account would be.
    static final Object LOCK = new Object();
    private static Map<String, SkuDetails> catalogue;
    static final List<Purchase> OWNED = new ArrayList<>();
    static final List<Purchase> HISTORY = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(String packageName, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.packageName = packageName;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Binds to no service: it reads the catalogue once per process and reports OK, or
     * BILLING_UNAVAILABLE with the exception text if the file is missing or malformed, where the
     * library connects to the Play Store's billing service.
     */
    public void startConnection(BillingClientStateListener listener) {
        BillingResult result;
        try {
            loadCatalogue();
            ready = true;
            result = new BillingResult(BillingResponseCode.OK, "");
        } catch (IOException | RuntimeException e) {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "catalogue.properties unreadable: " + e);
        }
        BillingResult setup = result;
        mainHandler.post(() -> listener.onBillingSetupFinished(setup));
    }

    /**
     * Only clears the ready flag; this class never calls onBillingServiceDisconnected, which the
     * library calls when its service connection drops.
     */
    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = catalogue.get(sku);
            if (product != null && product.type.equals(params.skuType)) {
                found.add(product);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** Plays the purchase screen: there is no way to pay here, so every flow ends unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        SkuDetails product = params.skuDetails;
        Log.i(TAG, "purchase flow for " + (product == null ? null : product.sku) + " ended unpaid");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> owned = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : OWNED) {
                if (purchase.type.equals(skuType)) {
                    owned.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : HISTORY) {
                if (purchase.type.equals(skuType)) {
                    records.add(new PurchaseHistoryRecord(purchase));
                }
            }
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result;
        synchronized (LOCK) {
            int index = indexOfOwned(params.purchaseToken);
            if (!ready) {
                result = disconnected();
            } else if (index < 0) {
                result = notOwned(params.purchaseToken);
            } else {
                OWNED.set(index, OWNED.get(index).acknowledged());
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result;
        synchronized (LOCK) {
            int index = indexOfOwned(params.purchaseToken);
            if (!ready) {
                result = disconnected();
            } else if (index < 0) {
                result = notOwned(params.purchaseToken);
            } else {
                OWNED.remove(index);
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static int indexOfOwned(String purchaseToken) {
        for (int i = 0; i < OWNED.size(); i++) {
            if (OWNED.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "startConnection first");
    }

    private static BillingResult notOwned(String purchaseToken) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with token " + purchaseToken);
    }

    private static void loadCatalogue() throws IOException {
        synchronized (LOCK) {
            if (catalogue != null) {
                return;
            }
            Properties file = new Properties();
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties")) {
                if (in == null) {
                    throw new IOException("not on the class path");
                }
                file.load(in);
            }
            Map<String, SkuDetails> products = new LinkedHashMap<>();
            for (String sku : file.getProperty("products", "").split(",")) {
                sku = sku.trim();
                if (sku.isEmpty()) {
                    continue;
                }
                products.put(sku, new SkuDetails(sku, file.getProperty(sku + ".type"),
                        file.getProperty(sku + ".title"), file.getProperty(sku + ".price"),
                        Long.parseLong(file.getProperty(sku + ".price_amount_micros")),
                        file.getProperty(sku + ".period")));
            }
            catalogue = products;
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context.getPackageName(), listener);
        }
    }
}
