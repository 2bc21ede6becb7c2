/*
 * Fills the shared Constants.skuDetailsListApp from billing responses. On an OK result with a
 * list, it replaces the old contents, and an empty list clears them. On an error or a null list,
 * it leaves the old contents as they were.
 */
package co.torrivik.screentime

import co.torrivik.screentime.helpers.Constants
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

object  SkuDetailsUpdateListener: SkuDetailsResponseListener{
    override fun onSkuDetailsResponse(billingResult: BillingResult, list: MutableList<SkuDetails>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            Constants.skuDetailsListApp.clear()
            Constants.skuDetailsListApp.addAll(list)
        }
    }
}
