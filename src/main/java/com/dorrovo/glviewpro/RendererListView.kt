/*
 * Shows the renderers of the currently selected vendor as a tappable, scrollable list, filtered by
 * the selected operating system. RendererListView reads the vendor and renderer records from
 * owner.myDatabase and filters them. It hands the result to RendererList, which draws one
 * RendererListItem per renderer inside a LazyColumn. Tapping a row stores that renderer's hash in
 * owner.mySelectedRenderer before navigating to the "extensionList" route, so that screen can read
 * the selection.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun RendererListItem(owner: GLviewInterface, renderer: GVRenderer, onRendererSelected: (GVRenderer) -> Unit) {
    // The icon is looked up by name at runtime, so a myImage of 5 gives "icn_5"; getIdentifier
    // returns 0 when no drawable has that name.
    val imageName = "icn_${renderer.myImage}"
    val imageResId = owner.context.resources.getIdentifier(imageName, "drawable", owner.context.packageName)
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = { onRendererSelected(renderer) })
            .padding(8.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
    ) {
        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (renderer.myIsNew == true) {  // badge for new renderers
                Icon(
                    painter = painterResource(id = R.drawable.icn_34),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
            }
            // Skipping the image on a 0 id keeps painterResource from being called with a missing
            // resource.
            if(imageResId != 0) {
                Image(
                    painter = painterResource(id = imageResId),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .aspectRatio(1f)
                )
            }
            // weight(1f) lets the name fill the remaining width and pushes the arrow to the row's
            // end; a null name shows as empty text.
            Text(text = renderer.myName ?: "", modifier = Modifier.weight(1f))
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}

@Composable
fun RendererList(owner: GLviewInterface, renderers: List<GVRenderer>, navController: NavHostController) {
    var selectedRenderer by remember { mutableStateOf<GVRenderer?>(null) }
    Spacer(modifier = Modifier.height(16.dp))
    LazyColumn {
        // In the click handler, the hash is written to owner before navigate is called; a null
        // myHash throws there and no navigation happens.
        items(renderers) { renderer ->
            RendererListItem(owner, renderer, onRendererSelected = {
                selectedRenderer = it
                owner.mySelectedRenderer = it.myHash!!
                navController.navigate("extensionList")
            })
        }
    }
}

@Composable
fun RendererListView(owner: GLviewInterface, navController: NavHostController) {
    // Through the null-safe chain, a missing vendor table or entry gives a null vendor, and then
    // nothing is drawn.
    val vendor = owner.myDatabase.myVendors?.get(owner.mySelectedVendor)
    // Renderer keys with no matching record are dropped, and orEmpty yields an empty list when the
    // vendor or its list is null.
    val renderers = vendor?.myRenderers?.mapNotNull{
        owner.myDatabase.myRenderers?.get(it)
    }.orEmpty()
    // With OperatingSystem.All every renderer is kept; otherwise myOsId must equal the enum
    // ordinal, so a selection with ordinal 2 keeps only renderers whose myOsId is 2.
    val rendererList = renderers.filter{
        owner.mySelectedOs == OperatingSystem.All || it.myOsId == owner.mySelectedOs.ordinal
    }
    if(vendor != null) {
        Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(
            text = vendor.myName!!,
            modifier = Modifier.padding(bottom = 8.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        // The count is taken after the OS filter, so it matches the rows shown.
        Text(
            text = "${rendererList.size} renderer(s)",
            modifier = Modifier.padding(bottom = 16.dp),
            fontSize = 16.sp,
        )
            RendererList(owner, rendererList, navController)
        }
    }
}
