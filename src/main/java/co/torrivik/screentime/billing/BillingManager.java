/*
 * Wraps one Play Billing client for an activity and passes results to a BillingProvider owner. The
 * constructor builds the client, makes this class the purchase listener and starts connecting.
 * Once setup reports OK it calls the provider's getBillingManager, which is the point where
 * querying can begin. Purchases started with startPurchaseFlow come back through
 * onPurchasesUpdated, which hands successful lists to successfullyPurchased and shows a toast for
 * several error codes. SKU queries, cached purchase lookups, acknowledgement and consumption all
 * go through the same client, so they rely on the connection opened in the constructor.
 */
package co.torrivik.screentime.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.kochava.base.Tracker;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {


    private static final String TAG = "BillingManager";
    private final BillingClient mBillingClient;
    private final BillingProvider billingProvider;
    private final Activity mActivity;


    public BillingManager(Activity activity, BillingProvider mProvider) {
        mActivity = activity;
        billingProvider = mProvider;

        // setListener(this) sends every purchase result, from any flow launched on this client, to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Each of these codes shows its own toast. Any other non-OK code gets no toast and
                // is only logged and tracked below.
                if (1 == billingResult.getResponseCode()){
                    Toast.makeText(mActivity, "payment canceled", Toast.LENGTH_SHORT).show();
                }
                else if (-3 == billingResult.getResponseCode()){
                    Toast.makeText(mActivity, "Service time out", Toast.LENGTH_SHORT).show();
                }
                else if (2 == billingResult.getResponseCode()){
                    Toast.makeText(mActivity, "Service not available", Toast.LENGTH_SHORT).show();
                }
                else if (3 == billingResult.getResponseCode()){
                    Toast.makeText(mActivity, "Billing not available", Toast.LENGTH_SHORT).show();
                }
                else if (6 == billingResult.getResponseCode()){
                    Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
                // This check is separate from the toast chain above, so an error code both shows
                // its toast and goes through this else branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mProvider.getBillingManager();
                } else {
                    // Handle any other error codes.
                    Log.e(TAG, "onBillingSetupFinished() error code: " + billingResult);
                    // A failed setup is reported under the same event name as a failed purchase.
                    Tracker.sendEvent(new Tracker.Event(6)
                            .setName("Purchase_failed"));

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // This only logs. Nothing here restarts the connection.
                Log.w(TAG, "onBillingServiceDisconnected()");
            }
        });
    }


    /**
     * Opens the Play purchase screen over mActivity for one product. The outcome is not returned
     * here and arrives later in onPurchasesUpdated.
     */
    public void startPurchaseFlow(SkuDetails skuDetails, String oldSku) {
        BillingFlowParams billingFlowParams;
           billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        Log.e(TAG, "onPurchasesUpdated() response: " + billingResult.getResponseCode() + "..." +billingResult.getDebugMessage() + "  / ");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                ) {


            // Logs each returned purchase's state and order id before the whole list goes to the
            // owner.
            for (int i = 0; i < list.size(); i++) {
                Log.d("Hello",list.get(i).getPurchaseState() + "  new " + list.get(i).getOrderId());
            }
            // Acknowledgement is left to the owner, which can call queryAcknowledge or
            // checkPurchase with each purchase.
            billingProvider.successfullyPurchased(list);



        } else {
            // Handle any other error codes.
            Tracker.sendEvent(new Tracker.Event(6)
                    .setName("Purchase_failed"));

            // Every non-OK result, including the one whose toast reads payment canceled, has
            // already been tracked as Purchase_failed. This chain only picks which message to
            // show.
            if (1 == billingResult.getResponseCode()){
                Toast.makeText(mActivity, "payment canceled", Toast.LENGTH_SHORT).show();
            }
            else if (-3 == billingResult.getResponseCode()){
                Toast.makeText(mActivity, "Service time out", Toast.LENGTH_SHORT).show();
            }
            else if (2 == billingResult.getResponseCode()){
                Toast.makeText(mActivity, "Service not available", Toast.LENGTH_SHORT).show();
            }
            else if (3 == billingResult.getResponseCode()){
                Toast.makeText(mActivity, "Billing not available", Toast.LENGTH_SHORT).show();
            }
            else if (6 == billingResult.getResponseCode()){
                Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Builds a details query for the given product IDs and type and passes the library's answer
     * unchanged to the caller's listener. The SkuDetails it returns are what startPurchaseFlow
     * takes.
     */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, final SkuDetailsResponseListener listener) {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList)
                .setType(skuType)
                .build();
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> listener.onSkuDetailsResponse(billingResult, skuDetailsList));
    }

    public void querySkuDetailsHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchases(skuType);
        // Purchase history is fetched asynchronously and passed to the listener unchanged.
        mBillingClient.queryPurchaseHistoryAsync(skuType,(billingResult, purchasesList) -> listener.onPurchaseHistoryResponse(billingResult, purchasesList));
    }

    /**
     * Reads the client's purchase list synchronously. On any non-OK code the owner gets no
     * callback at all.
     */
    public void queryPurchases(String skuType) {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(skuType);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingProvider.alreadyPurchased(purchasesResult);
        }

    }
    public void endconnection() {
        mBillingClient.endConnection();
    }


    /**
     * Acts only on purchases in the PURCHASED state that are not yet acknowledged. Pending and
     * already acknowledged purchases return without any callback.
     */
    public void queryAcknowledge(Purchase purchase) {

        Log.d("Hello",purchase.getPurchaseState() + " purchase" );
        if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
            Log.d("Hello", "order " + purchase.getOrderId());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // The owner's callback runs once the acknowledge call returns, whatever response
                // code billingResult carries.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                        billingProvider.successfullyAcknowledgePurchased(purchase));
            }
        }





    }

    /**
     * Consumes the purchase by its token, which lets the same product be bought again. The result
     * is only logged, and the owner gets no callback.
     */
    public void checkPurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d("Hello", "consume response: " + billingResult.getResponseCode());
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }



}
