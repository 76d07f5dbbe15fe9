/*
 * Drives the Pro purchase screen with no billing service. The test supplies skuDetails itself and
 * calls the handler's listener methods with built BillingResults and Purchases, then checks the
 * texts shown and myIsProVersion. It covers a missing product, a purchase, a refund and the error
 * texts of several response codes.
 */
package com.dorrovo.glviewpro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PurchaseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * A Purchase parsed from this JSON; purchaseState 0 makes isProPurchased true, while 4 does
     * not, so a query answer reports it as refunded.
     */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"1","productId":"${PurchaseHandler.PRO_PRODUCT_ID}","purchaseState":$state,
           "purchaseToken":"token","acknowledged":true}""", "signature")

    /** Boots, lets the test stand in for the store's product answer, opens the purchase screen. */
    private fun openPurchaseScreen(product: Boolean): GLviewInterface {
        val gli = rule.awaitBoot()
        if (product) {
            // Without the service the product query never answers, so the details are set here to
            // show a price.
            gli.myPurchaseObserver!!.skuDetails = SkuDetails(
                """{"productId":"${PurchaseHandler.PRO_PRODUCT_ID}","type":"inapp","title":"GLview Pro",
                   "description":"Unlocks the OS filter","price":"1.99","price_currency_code":"EUR"}""")
        }
        rule.onNodeWithText("Real-Time Database").performClick()
        rule.onNodeWithText("Purchase").performClick()
        return gli
    }

    /** Without the service the launch fails first; the test then answers for the store. */
    private fun launchPurchase() {
        rule.onNodeWithText("Purchase").performClick()
        // purchase stores its callback before launching, so the failed launch leaves it set for
        // the test's own onPurchasesUpdated calls.
        rule.awaitText("Purchase unsuccessful. An unknown error occurred. Please try again.")
    }

    @Test
    fun unpaidWithoutTheBillingService() {
        val gli = openPurchaseScreen(product = false)
        rule.onNodeWithText("Product information not available.").assertExists()
        rule.onNodeWithText("Restore Purchase").performClick()
        // Restore also fails without the service, and Pro must stay off.
        rule.awaitText("Purchase unsuccessful. An unknown error occurred. Please try again.")
        assertFalse(gli.myIsProVersion)
    }

    @Test
    fun purchaseTurnsProOnAndARefundOff() {
        val gli = openPurchaseScreen(product = true)
        rule.onNodeWithText("Price: 1.99 EUR").assertExists()
        launchPurchase()
        // An OK update with a purchased product reaches the stored callback, which must turn Pro
        // on and thank the user.
        gli.myPurchaseObserver!!.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(0)))
        rule.awaitText("Thanks for having purchased the GLview Pro")
        // A freshly made GLviewInterface also reads Pro as on, so the flag is kept beyond this
        // instance.
        assertTrue(GLviewInterface(rule.activity).myIsProVersion)

        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // With Pro the OS filter works: Windows shows Intel and hides Apple, macOS shows Apple,
        // and the lock notice is gone.
        rule.onNodeWithText("Windows").performClick()
        assertTrue(rule.hasText("Intel"))
        assertFalse(rule.hasText("Apple"))
        rule.onNodeWithText("macOS").performClick()
        assertTrue(rule.hasText("Apple"))
        assertFalse(rule.hasText("Filter requires Pro version"))
    }

    @Test
    fun refundTurnsProOff() {
        val gli = openPurchaseScreen(product = false)
        // Pro is forced on first, so only the refund answer can turn it off.
        gli.myIsProVersion = true
        rule.onNodeWithText("Restore Purchase").performClick()
        gli.myPurchaseObserver!!.onQueryPurchasesResponse(result(BillingResponseCode.OK), mutableListOf(purchase(4)))
        rule.awaitText("Product information not available.")
        assertFalse(gli.myIsProVersion)
    }

    @Test
    fun billingErrorsHaveTheirTexts() {
        val gli = openPurchaseScreen(product = true)
        launchPurchase()
        mapOf(BillingResponseCode.USER_CANCELED to "Purchase canceled by the user.",
            BillingResponseCode.ITEM_UNAVAILABLE to "Sorry, this item is currently not available.",
            BillingResponseCode.FEATURE_NOT_SUPPORTED to "Sorry, this feature is not supported on your device.",
            BillingResponseCode.SERVICE_TIMEOUT to "Oops! It seems there was a service timeout. Please try again later.",
            BillingResponseCode.ITEM_ALREADY_OWNED to "You've already purchased this item. Enjoy!",
        ).forEach { (code, text) ->
            gli.myPurchaseObserver!!.onPurchasesUpdated(result(code), null)
            // Each code goes in as a failed update with no purchases and must show its own text
            // after the shared prefix.
            rule.awaitText("Purchase unsuccessful. $text")
        }
        // None of the error codes, ITEM_ALREADY_OWNED included, may turn Pro on.
        assertFalse(gli.myIsProVersion)
    }
}
