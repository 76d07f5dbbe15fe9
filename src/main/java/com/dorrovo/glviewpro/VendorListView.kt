/*
 * Compose screens for choosing an operating-system filter and showing the vendors that match it.
 * The selected OS is held by the caller: VendorFilter and VendorFilterPicker pass it down, and
 * each VendorFilterOption reports a tap back through the shared onSelectedOSChange callback, so a
 * chip only lights up once the caller passes the new value back in. VendorList tests each vendor's
 * OS bitmask against that value and draws every match with VendorListItem, which finds its icon by
 * name at runtime. FilterRequiresProVersion navigates the given NavHostController to the
 * "purchase" route.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun VendorFilter(
    selectedOS: OperatingSystem,
    onSelectedOSChange: (OperatingSystem) -> Unit,
    isProVersion: Boolean
) {
    // For non-Pro users nothing is emitted, not even the spacer, and the selected OS passed in is
    // left as it is.
    if (isProVersion) {
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
                .clip(RoundedCornerShape(8.dp))
                .padding( 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            VendorFilterPicker(
                selectedOS = selectedOS,
                onSelectedOSChange = onSelectedOSChange
            )
        }
    }
}

@Composable
fun VendorFilterPicker(
    selectedOS: OperatingSystem,
    onSelectedOSChange: (OperatingSystem) -> Unit
) {
    // Only these five values get a chip, so if selectedOS is BeOS or Linux, no chip shows as
    // selected.
    val osList = listOf(
        OperatingSystem.All,
        OperatingSystem.Win,
        OperatingSystem.Mac,
        OperatingSystem.iOS,
        OperatingSystem.Android
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding( 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Chips are compared with ==, so at most one is highlighted at a time.
        osList.forEach { os ->
            VendorFilterOption(os, os == selectedOS, onSelectedOSChange)
        }
    }
}

@Composable
fun VendorFilterOption(
    os: OperatingSystem,
    isSelected: Boolean,
    onSelectedOSChange: (OperatingSystem) -> Unit
) {
    val backgroundColor = if (isSelected) MaterialTheme.colorScheme.primary else Color.LightGray
    val contentColor = if (isSelected) Color.White else Color.Black

    // onValueChange ignores the new boolean and always reports this os, so tapping the selected
    // chip reports it again rather than clearing it. The outer padding sits outside clip and
    // background, which spaces the chips apart; the inner padding sits inside the coloured pill.
    Row(
        modifier = Modifier
            .toggleable(
                value = isSelected,
                onValueChange = { onSelectedOSChange(os) }
            )
            .padding(8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = when (os) {
                OperatingSystem.All -> "All"
                OperatingSystem.Win -> "Windows"
                OperatingSystem.Mac -> "macOS"
                OperatingSystem.iOS -> "iOS"
                OperatingSystem.Android -> "Android"
                OperatingSystem.BeOS -> "BeOS"
                OperatingSystem.Linux -> "Linux"
            },
            modifier = Modifier.padding( vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = contentColor
        )
    }
}

@Composable
fun FilterRequiresProVersion(navController: NavHostController) {
    Spacer(modifier = Modifier.height(8.dp))
    // Tapping anywhere on the row and pressing the button both navigate to the same "purchase"
    // route.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { navController.navigate("purchase") }
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .padding( end = 8.dp)
        )

        // weight(1f) takes up the spare width, which keeps the Purchase button at the right end.
        Text(
            text = "Filter requires Pro version",
            modifier = Modifier.weight(1f),
            fontStyle = FontStyle.Italic
        )

        Button(
            onClick = { navController.navigate("purchase") },
            modifier = Modifier.padding( start = 8.dp)
        ) {
            Text("Purchase")
        }
    }
}

@Composable
fun VendorList(
    owner: GLviewInterface,
    vendors: List<GVVendor>,
    selectedOS: OperatingSystem,
    onVendorSelected: (GVVendor) -> Unit
) {
    Spacer(modifier = Modifier.height(16.dp))
    // The filter runs again on every recomposition. For example, if selectedOS has ordinal 2, the
    // bit tested is 1 shl 2 = 4, and a vendor mask of 5 gives 5 and 4 = 4, which is non-zero, so
    // that vendor is kept. Reordering the enum entries changes which bit each OS tests.
    LazyColumn {
        // myOsMaskId holds one bit per OperatingSystem ordinal
        items(vendors.filter { vendor ->
            selectedOS == OperatingSystem.All || ((1 shl selectedOS.ordinal) and vendor.myOsMaskId) != 0
        }) { vendor ->
            VendorListItem(owner, vendor) { selectedVendor ->
                onVendorSelected(selectedVendor)
            }
        }
    }
}

@Composable
fun VendorListItem(owner: GLviewInterface, vendor: GVVendor, onVendorSelected: (GVVendor) -> Unit) {
    // getIdentifier returns 0 when no drawable has the name "icn_" plus myImage. If myImage is
    // null, the name it looks up is "icn_null". This name lookup runs again on each recomposition.
    val resId = owner.context.resources.getIdentifier("icn_" + vendor.myImage, "drawable", owner.context.packageName)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onVendorSelected(vendor) }
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The comparison with true treats a null myIsNew as not new.
            if (vendor.myIsNew == true) {
                Icon(
                    painter = painterResource(id = R.drawable.icn_34),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
            }
            // This check skips the image when resId is 0, since painterResource cannot load an id
            // of 0.
            if (resId != 0) {
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).aspectRatio(1f)
                )
            }
            // A null name shows as empty text, and weight(1f) keeps the trailing arrow aligned at
            // the right edge.
            Text(
                text = vendor.myName?:"",
                modifier = Modifier.weight(1f)
            )
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
