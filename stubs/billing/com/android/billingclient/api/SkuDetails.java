// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 3): one product of the
// billing stand-in's catalogue (catalogue.properties beside this file).
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;
    final String type;
    private final String title;
    private final String price;
    private final long priceAmountMicros;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String type, String title, String price, long priceAmountMicros,
               String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getTitle() {
        return title;
    }

    /** The formatted price, e.g. "$9.99". */
    public String getPrice() {
        return price;
    }

    /** The price before any introductory offer, in micro-units; the stand-in has no offers. */
    public long getOriginalPriceAmountMicros() {
        return priceAmountMicros;
    }
}
