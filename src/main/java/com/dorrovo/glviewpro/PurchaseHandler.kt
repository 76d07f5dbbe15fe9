/*
 * Sells one in-app product through the Play billing library. Construction starts the billing
 * connection, and once setup succeeds the product's details are queried into skuDetails. purchase
 * launches the billing flow and checkPastPurchase queries owned items. Each stores its callback,
 * and the matching listener method later reports errors, successes and refunds to it by posting
 * onto the main thread. Only the latest callback of each kind is kept.
 */
package com.dorrovo.glviewpro

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The Pro upgrade, one in-app product, through the Play billing library.
 */
class PurchaseHandler(private val activity: Activity) : BillingClientStateListener,
    PurchasesUpdatedListener, PurchasesResponseListener {

    interface PurchaseCallback {
        fun onPurchaseError(errorCode: Int)
        fun onPurchaseSucceeded(purchase: Purchase)
        fun onPurchaseRefunded(purchase: Purchase)
    }

    /**
     * Null until a product query succeeds and finds the product; purchase returns without
     * launching while it is null.
     */
    var skuDetails: SkuDetails? = null
    private var purchaseCallback: PurchaseCallback? = null
    private var restoreCallback: PurchaseCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // A failed setup queries nothing, so skuDetails stays null.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(PRO_PRODUCT_ID))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // A failed query leaves any earlier details in place; an answer without this
                // product sets null.
                skuDetails = details?.firstOrNull { it.sku == PRO_PRODUCT_ID }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    fun purchase(callback: PurchaseCallback) {
        purchaseCallback = callback
        // The callback is stored even when no details exist, so a later onPurchasesUpdated still
        // reaches it.
        val details = skuDetails ?: return
        // The result, a failed launch too, comes to onPurchasesUpdated.
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates that arrive before any purchase call are dropped.
        val callback = purchaseCallback ?: return
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            mainHandler.post { callback.onPurchaseError(billingResult.responseCode) }
            return
        }
        // Only PURCHASED purchases of the product are reported, each as a success; pending ones
        // and other products give no callback. An unacknowledged one is acknowledged first, but
        // the success is posted without waiting for that call's answer.
        purchases.orEmpty().filter { isProPurchased(it) }.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(params) { }
            }
            mainHandler.post { callback.onPurchaseSucceeded(purchase) }
        }
    }

    fun checkPastPurchase(callback: PurchaseCallback) {
        restoreCallback = callback
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this)
    }

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        val callback = restoreCallback ?: return
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            mainHandler.post { callback.onPurchaseError(billingResult.responseCode) }
            return
        }
        // Unlike onPurchasesUpdated, this keeps the product's purchases in any state: PURCHASED
        // ones count as success, and every other state is reported through onPurchaseRefunded.
        purchases.filter { PRO_PRODUCT_ID in it.skus }.forEach { purchase ->
            mainHandler.post {
                if (isProPurchased(purchase)) callback.onPurchaseSucceeded(purchase)
                else callback.onPurchaseRefunded(purchase)
            }
        }
    }

    private fun isProPurchased(purchase: Purchase): Boolean =
        PRO_PRODUCT_ID in purchase.skus && purchase.purchaseState == Purchase.PurchaseState.PURCHASED

    companion object {
        /**
         * Used both for the details query and to filter purchases, so purchases of other products
         * are ignored.
         */
        const val PRO_PRODUCT_ID = "glview_pro_upgrade"
    }
}
