/*
 * Renders the vendors held in the owner's database as a list, topped by an OS filter in pro
 * versions or a pro-version prompt otherwise. The chosen OS is kept in two places: local Compose
 * state, which drives the list, and owner.mySelectedOs, so both are written on every change.
 * Picking a vendor stores its hash in owner.mySelectedVendor before navigating to the rendererList
 * route.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
fun ContentDatabaseView(owner: GLviewInterface, navController: NavHostController) {
    val vendors = owner.myDatabase.myVendors
    // When no vendor list is loaded, this view draws nothing.
    if (vendors != null) {
        VendorListView(owner, vendors, navController)
    }
}

@Composable
fun VendorListView(owner: GLviewInterface, vendors: List<GVVendor>, navController: NavHostController) {
    // Seeded from the owner only when this enters composition, so a previously chosen OS is
    // restored when the screen is shown again.
    val selectedOS       = remember { mutableStateOf(owner.mySelectedOs) }
    val selectedVendor   = remember { mutableStateOf<GVVendor?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp), // Padding für die gesamte Spalte
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        if (owner.isProVersion()) {
            // Filter OS
            VendorFilter(
                selectedOS = selectedOS.value,
                onSelectedOSChange = {
                    owner.mySelectedOs = it
                    selectedOS.value = it
                },
                isProVersion = owner.isProVersion()
            )
        } else {
            // Filter requires pro version
            FilterRequiresProVersion(navController)
        }
        // List of vendors
        VendorList(
            owner = owner,
            vendors = vendors,
            selectedOS = selectedOS.value,
            onVendorSelected = { vendor ->
                selectedVendor.value = vendor
                owner.mySelectedVendor = vendor.myHash
                navController.navigate("rendererList")
            }
        )
    }
}
