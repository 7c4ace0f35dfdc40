/*
 * Connects to Google Play Billing as soon as it is constructed. Once setup succeeds it checks
 * whether the ad-removal product is owned and acknowledged, and asks the activity to start ads
 * when it is not or when setup fails. buy() looks up that product's details and launches the
 * purchase flow. Play then reports the outcome to onPurchasesUpdated, which passes each purchase
 * to handlePurchase, where a purchased but unacknowledged one is confirmed and acknowledged. Every
 * message is a snackbar anchored to the activity's view with id button.
 */
package calvotro.antykanarwroclaw.googleapi

import calvotro.antykanarwroclaw.R
import calvotro.antykanarwroclaw.ui.MainActivity
import android.content.Context
import android.widget.Button
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager(private val mainActivity: MainActivity) : PurchasesUpdatedListener {
    /**
     * Built once in init with this object as its listener, so every purchase result from Play
     * comes back through onPurchasesUpdated.
     */
    private val billingClient: BillingClient

    init {
        billingClient =
            BillingClient.newBuilder(mainActivity).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    if (!checkPurchase()) {
                        mainActivity.initAd()
                    }
                } else {
                    mainActivity.initAd()
                }


            }

            override fun onBillingServiceDisconnected() {
            }
        })

    }

    /**
     * Returns true only when a cached in-app purchase has the ad-removal id and is already
     * acknowledged, so an owned but unacknowledged purchase counts as not bought.
     */
    fun checkPurchase(): Boolean {
        val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // The non-null assertion throws if the query returns no list at all.
        for (purchase in purchases.purchasesList!!) {
            if (purchase.isAcknowledged && purchase.sku == mainActivity.getString(R.string.ad_removal_id)) {
                return true
            }
        }
        return false
    }


    fun buy() {
        querySkuDetails(mainActivity)
    }


    /**
     * Queries details for exactly one product, the ad-removal id, so the resulting list holds at
     * most that one entry.
     */
    private fun querySkuDetails(context: Context) {
        val skuList = ArrayList<String>()
        skuList.add(context.getString(R.string.ad_removal_id))
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The details arrive asynchronously in this callback, and purchase runs only when
                // the list is non-null.
                billingClient.querySkuDetailsAsync(
                    params.build()
                ) { _, skuDetailsList ->
                    // Process the result.
                    if (skuDetailsList != null) {
                        purchase(skuDetailsList)
                    }
                }
            }
        }


    }

    /**
     * Launches the flow for the first entry only, so an empty list makes the index access throw.
     */
    internal fun purchase(skuDetailsList: List<SkuDetails>) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetailsList[0])
            .build()
        billingClient.launchBillingFlow(mainActivity, flowParams)
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Any non-OK code, such as a user cancellation, or a null purchase list shows the aborted
        // message instead.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else {
            Snackbar.make(mainActivity.findViewById<Button>(R.id.button), mainActivity.getString(R.string.ad_removal_aborted), Snackbar.LENGTH_LONG).show()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending purchases are skipped, and so are purchases that are already acknowledged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                // The success message is shown on the main thread first, and then the suspending
                // acknowledgement runs on IO. That acknowledgement is what lets checkPurchase
                // return true on later launches.
                GlobalScope.launch(Dispatchers.Main) {
                    Snackbar
                        .make(
                            mainActivity.findViewById<Button>(R.id.button),
                            mainActivity.getString(R.string.ad_removal_success),
                            Snackbar.LENGTH_LONG
                        )
                        .show()
                    withContext(Dispatchers.IO) {
                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams.build()
                        )
                    }
                }
            }
        }
    }
}
