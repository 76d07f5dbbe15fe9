/*
 * Renders the About screen as a full-width lazy list with 16 dp side padding, holding one item: a
 * section headed by the app name.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun AboutView(gli: GLviewInterface) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        item {
            SummarySection(
                header = stringResource(R.string.app_name),
            ) {
                // Each title and value pair of myAppFeatures becomes one row, in iteration order;
                // a null map leaves the section with no rows.
                gli.myAppFeatures?.forEach { (title, value) ->
                    SummaryTableRow(
                        title = title,
                        value = value
                    )
                }
            }
        }
    }
}
