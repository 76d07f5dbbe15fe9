/*
 * Shows the extensions of the currently selected renderer as a tappable list. ExtensionListView
 * looks up the renderer by owner.mySelectedRenderer, turns its extension keys into entries from
 * owner.myDatabase.myExtensions, and passes them to ExtensionList, which draws one
 * ExtensionListItem per entry. Tapping a row stores a URL derived from the extension name in
 * owner.myUrl and then navigates to the "extensionURL" route, so that destination can read the
 * value set just before it.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun ExtensionListItem(owner : GLviewInterface, extension : GVExtension, onExtensionSelected: (GVExtension) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onExtensionSelected(extension) }
            .padding(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Comparing with true makes a null support flag show the same icon as false.
            if (extension.myIsSupported == true) {
                Icon(painter = painterResource(R.drawable.icn_18), contentDescription = null, modifier = Modifier.size(24.dp))
            }
            else {
                Icon(painter = painterResource(R.drawable.icn_19), contentDescription = null, modifier = Modifier.size(24.dp))
            }
            // Weight 1f gives the name the row width left after the icon; a null name shows as
            // empty text.
            Text(extension.myName ?: "", Modifier.weight(1f))
        }
    }
}


@Composable
fun ExtensionList(owner : GLviewInterface, extensions: List<GVExtension>, navController: NavHostController) {
    Spacer(modifier = Modifier.height(16.dp))
    LazyColumn {
        items (count = extensions.size, contentType = {null}) { index ->
            val extension = extensions[index]
            ExtensionListItem(owner, extension) { _ ->
                owner.myUrl = extension.myName?.let { owner.getUrl(it) }
                navController.navigate("extensionURL")
            }
        }
    }
}

@Composable
fun ExtensionListView(owner : GLviewInterface, navController: NavHostController) {
    val renderer       = owner.myDatabase.myRenderers?.get(owner.mySelectedRenderer)
    // Keys with no database entry are dropped, so for keys [a, b] where only a is known the list
    // has one item; a missing renderer or key list gives an empty list.
    val extensions     = renderer?.myExtensions?.mapNotNull { owner.myDatabase.myExtensions?.get(it) } ?: emptyList()

    // When no renderer matches the selection, nothing is drawn.
    if (renderer != null) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Text(renderer.myName!!, modifier = Modifier.padding(bottom = 8.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(renderer.myVersion!!, modifier = Modifier.padding(bottom = 8.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("${extensions.size} extensions(s)", modifier = Modifier.padding(bottom = 16.dp), fontSize = 16.sp)

            // Display the list of extensions of the selected renderer
            ExtensionList(owner, extensions, navController)
        }
    }
}
