/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves here.
 * It answers as a store where nothing was bought: setup succeeds, no purchase is held and a
 * billing flow ends without a purchase. Only a test's own call may change that, through the
 * companion of BillingClient. Callbacks come on the main thread, as from the store.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseState: Int, isAcknowledged: Boolean = false) {
    val purchaseToken = UUID.randomUUID().toString()

    @Volatile
    var isAcknowledged = isAcknowledged
        internal set

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String)

class SkuDetailsParams(val skusList: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        /**
         * The type is ignored in this stub, unlike the library, whose builder keeps it for the
         * query.
         */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var details: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Has no effect here; the library's build() throws unless pending purchases were enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        main.post { stateListener.onBillingSetupFinished(BillingResult(setupResponseCode)) }
    }

    /**
     * skuType is ignored, so every held purchase is returned, while the library returns only
     * purchases of the type asked for.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(synchronized(purchases) { purchases.toList() })

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        // Details are made for any requested SKU, unlike the store, which returns only products it
        // has configured.
        val details = params.skusList.map(::SkuDetails)
        main.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val state = purchaseStateOfNextFlow
        purchaseStateOfNextFlow = null
        main.post {
            if (state == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                val purchase = Purchase(params.skuDetails.sku, state)
                synchronized(purchases) { purchases.add(purchase) }
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /** What setup answers; OK unless a test makes it fail. */
        var setupResponseCode = BillingResponseCode.OK

        /** The purchases the store holds: none, unless a test gives one. */
        val purchases = mutableListOf<Purchase>()

        /** The state of the purchase that the next flow makes; null, the user cancels it. */
        var purchaseStateOfNextFlow: Int? = null

        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = synchronized(BillingClient.purchases) {
        BillingClient.purchases.find { it.purchaseToken == params.purchaseToken }
    } ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
    purchase.isAcknowledged = true
    return BillingResult(BillingClient.BillingResponseCode.OK)
}
