package com.android.billingclient.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.UUID

/**
 * Test only: a purchase screen where the user pays. A test that lists it in `@Config(shadows = ...)`
 * gets, for each purchase flow the app launches, a purchased and unacknowledged purchase placed with
 * the billing stand-in's store and handed to the app's own listener with OK, as the store would.
 */
@Implements(BillingClient::class)
class PaidPurchaseFlow {
    @RealObject
    private lateinit var client: BillingClient

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.skuDetails
        val purchase = Purchase("GPA." + UUID.randomUUID(), activity.packageName, product.sku, product.type,
            System.currentTimeMillis(), UUID.randomUUID().toString(), false)
        synchronized(BillingClient.LOCK) {
            BillingClient.OWNED.add(purchase)
            BillingClient.HISTORY.add(purchase)
        }
        Handler(Looper.getMainLooper()).post {
            client.purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), listOf(purchase))
        }
        return BillingResult(BillingClient.BillingResponseCode.OK, "")
    }
}
