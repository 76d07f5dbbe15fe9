/*
 * Renders an in-app purchase screen whose content is chosen by a remembered PurchaseStatus.
 * ContentPurchaseView reads product details from the owner's purchase observer. It builds a
 * callback that turns billing results into screen state and into owner.myIsProVersion, and hands
 * that callback to both PurchaseInfo's Purchase button and the Restore Purchase button. Each state
 * write from the callback triggers recomposition, which switches the branch shown. PurchaseInfo
 * only lays out the product fields and starts the purchase through the handler it is given.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * Composable function that provides a view for in-app purchases.
 *
 * This view displays product information, purchase status, and handles the purchase flow.
 * It uses the [PurchaseHandler] to interact with the Google Play Store's Billing Library.
 *
 * @param owner The [GLviewInterface] that manages the purchase observer and logic.
 * @param navController The [NavHostController] for managing navigation.
 */
@Composable
fun ContentPurchaseView(owner: GLviewInterface, navController: NavHostController) {
    // Both values are held with remember, so they survive recomposition but restart at null and
    // NotPurchased whenever the view enters composition again, whatever owner.myIsProVersion
    // holds.
    var purchaseError: String? by remember { mutableStateOf<String?>(null) }
    var myPurchaseStatus by remember { mutableStateOf(PurchaseStatus.NotPurchased) }

    val myPurchaseObserver = owner.myPurchaseObserver
    // Read afresh on each recomposition; if the observer or its skuDetails is null, the
    // NotPurchased branch shows the unavailable message instead of PurchaseInfo.
    val skuDetails = myPurchaseObserver?.skuDetails

    // A new callback object is created on every recomposition, but each one writes to the same
    // remembered state, so an earlier instance already handed to a button still updates this
    // screen.
    val purchaseCallback = object : PurchaseHandler.PurchaseCallback {
        override fun onPurchaseError(errorCode: Int) {
            // Known billing response codes map to user-facing text and any other code falls to the
            // generic message; ITEM_ALREADY_OWNED is still reported through the Error status.
            purchaseError = when (errorCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> "Purchase canceled by the user."
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Sorry, this item is currently not available."
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Sorry, this feature is not supported on your device."
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "Oops! It seems there was a service timeout. Please try again later."
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "You've already purchased this item. Enjoy!"
                else -> "An unknown error occurred. Please try again."
            }
            myPurchaseStatus = PurchaseStatus.Error
        }

        override fun onPurchaseSucceeded(purchase: Purchase) {
            myPurchaseStatus = PurchaseStatus.Purchased
            // The owner's myIsProVersion is set as well, because the local status alone is lost
            // when the view leaves composition.
            owner.myIsProVersion = true
        }

        override fun onPurchaseRefunded(purchase: Purchase) {
            // A refund reverses both the screen status and the owner's flag, returning to the
            // NotPurchased branch so the product is offered again.
            myPurchaseStatus = PurchaseStatus.NotPurchased
            owner.myIsProVersion = false
        }
    }

    Column (
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Purchase the GLview Pro version to unlock the complete GL database.", modifier = Modifier.padding(8.dp))
        // Exactly one branch renders for each status; the Restore Purchase button below sits
        // outside the when, so it appears in all four.
        when (myPurchaseStatus) {
            PurchaseStatus.NotPurchased -> {
                if (skuDetails != null) {
                    // The observer is looked up again rather than reused, and nothing is drawn
                    // here if that lookup yields null.
                    owner.myPurchaseObserver?.let {
                        PurchaseInfo(product = skuDetails, purchaseHandler = it, onPurchaseClick = purchaseCallback)
                    }
                } else {
                    Text("Product information not available.", modifier = Modifier.padding(8.dp), color = Color.Red)
                }
            }
            PurchaseStatus.Purchasing -> {
                CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                Text("Purchasing...", modifier = Modifier.padding(8.dp))
            }
            PurchaseStatus.Purchased -> {
                Text("Thanks for having purchased the GLview Pro", modifier = Modifier.padding(8.dp))
                Icon(imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .padding(8.dp))
            }
            PurchaseStatus.Error -> {
                // When purchaseError is null the text ends at "Purchase unsuccessful. " with no
                // detail.
                Text(
                    "Purchase unsuccessful. ${purchaseError ?: ""}",
                    modifier = Modifier.padding(8.dp),
                    color = Color.Red
                )
                Icon(imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .padding(8.dp))
            }
        }
        // Restoring reports through the same callback, so a found purchase moves the screen to
        // Purchased and a failure to Error; with no observer the click does nothing.
        Button(onClick = {owner.myPurchaseObserver?.checkPastPurchase(purchaseCallback)}, modifier = Modifier.padding(8.dp)) {
            Text("Restore Purchase")
        }
    }
}

/**
 * Composable function that displays product information and a "Purchase" button.
 *
 * @param product The [SkuDetails] object representing the product to be purchased.
 * @param purchaseHandler The [PurchaseHandler] used to interact with the Play Store's Billing Library.
 * @param onPurchaseClick The [PurchaseHandler.PurchaseCallback] that receives the result of the purchase started by the button.
 */
@Composable
fun PurchaseInfo(product: SkuDetails, purchaseHandler: PurchaseHandler, onPurchaseClick: PurchaseHandler.PurchaseCallback) {
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(product.title, style = MaterialTheme.typography.titleLarge)
        Image(painter = painterResource(id = R.drawable.upgrade_fill1_wght400_grad200_opsz40),
            contentDescription = null,
            modifier = Modifier
                .size(50.dp)
                .padding(8.dp),
            contentScale = ContentScale.Crop)

        Text(product.description, modifier = Modifier.padding(8.dp), textAlign = TextAlign.Center)
        // price is the store's formatted string, so a price of €2.99 with code EUR shows as
        // "Price: €2.99 EUR".
        Text("Price: ${product.price} ${product.priceCurrencyCode}", modifier = Modifier.padding(8.dp), color = Color.Green)
        // The click starts the purchase with the caller's callback; this composable holds no
        // state, and results reach the screen only through that callback.
        Button(
            onClick = { purchaseHandler.purchase(onPurchaseClick) },
            modifier = Modifier.padding(8.dp),) {
            Text("Purchase")
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Selects which branch ContentPurchaseView draws; NotPurchased is the starting value, and the
 * callbacks move the screen between NotPurchased, Purchased and Error.
 */
enum class PurchaseStatus { NotPurchased, Purchasing, Purchased, Error }
