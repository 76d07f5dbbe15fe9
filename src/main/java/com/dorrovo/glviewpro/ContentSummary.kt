/*
 * Builds a scrollable summary screen of device, display, OpenGL and Vulkan details read from a
 * GLviewInterface. SummaryContent lays out a LazyColumn whose items each hold either a vendor icon
 * or a SummarySection, which is a header followed by rows the caller supplies. Each row is a
 * SummaryTableRow pairing a label with a string value, and any value that is null is skipped, so a
 * section can show only its header. SummaryTableRowBool gives the same two-column layout for a
 * Boolean value.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Reads every value from myInterface while composing, so the screen shows whatever the interface
 * holds at that moment.
 */
@Composable
fun SummaryContent(myInterface: GLviewInterface) {

    // spacedBy puts 20.dp between every pair of adjacent items, even empty ones, so each empty
    // item below adds another 20.dp of vertical gap.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Empty item used only as spacing before the icon.
        item { }

        item {

            val glVendorNameHeader = myInterface.myGLVendorName

            // The vendor string is matched by case-sensitive substring, and the first match wins:
            // "ARM Ltd" gives vendor_arm, "arm" or any unmatched vendor falls to the default board
            // icon, as does null.
            val icon = when {
                glVendorNameHeader == null -> R.drawable.developer_board_fill0_wght400_grad0_opsz48
                glVendorNameHeader.contains("ARM") -> R.drawable.vendor_arm
                glVendorNameHeader.contains("Intel") -> R.drawable.vendor_intel
                glVendorNameHeader.contains("Imagination") -> R.drawable.vendor_img
                else -> R.drawable.developer_board_fill0_wght400_grad0_opsz48
            }

            // With a null contentDescription, accessibility services treat the image as decorative
            // and skip it.
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )

        }// end Item

        // Two empty items give a 60.dp gap between the icon and the first section.
        item { }

        item { }

        item {

            SummarySection(
                header = "System Information",
            ) {

                // Each ?.let renders its row only when the value is non-null, so missing data
                // drops the row rather than showing an empty value.
                myInterface.myModelID?.let {
                    SummaryTableRow(
                        title = "Model ID",
                        value = it
                    )
                }

                myInterface.myOperatingSystemVersion?.let {
                    SummaryTableRow(
                        title = "Operating System",
                        value = it
                    )
                }

                // The renderer name is also shown again in the OpenGL section.
                myInterface.myGLRendererName?.let {
                    SummaryTableRow(
                        title = "Renderer",
                        value = it
                    )
                }

                myInterface.myTotalMemoryHeader?.let {
                    SummaryTableRow(
                        title = "RAM",
                        value = it
                    )
                }

            } // end SummarySection

        } // end Item

        item { }

        item {

            SummarySection(
                header = "Display",
            ) {

                myInterface.myDisplayHeader?.let {
                    SummaryTableRow(
                        title = "Display",
                        value = it
                    )
                }

                myInterface.myResolutionHeader?.let {
                    SummaryTableRow(
                        title = "Resolution",
                        value = it
                    )
                }

                myInterface.myScreenDensityHeader?.let {
                    SummaryTableRow(
                        title = "Screen density",
                        value = it
                    )
                }

            } // end SummarySection

        } // end Item

        item { }

        item {
            SummarySection(
                header = "OpenGL",
            ) {
                // These rows follow the same null-skipping rule, so if every OpenGL value is null
                // the section shows only its header.
                myInterface.myGLRendererName?.let {
                    SummaryTableRow(
                        title = "Renderer name",
                        value = it
                    )
                }

                myInterface.myGLVendorName?.let {
                    SummaryTableRow(
                        title = "Vendor name",
                        value = it
                    )
                }

                myInterface.myGLVersionString?.let {
                    SummaryTableRow(
                        title = "Core GL Version",
                        value = it
                    )
                }

                myInterface.myGLESVersionString?.let {
                    SummaryTableRow(
                        title = "Shading Language Version",
                        value = it
                    )
                }

            } // end SummarySection

        } // end Item

        item { }

        item {
            SummarySection(
                header = "Vulkan",
            ) {
                // The Vulkan section has a single row, so it is header-only whenever
                // myVkVersionString is null.
                myInterface.myVkVersionString?.let {
                    SummaryTableRow(
                        title = "Version",
                        value = it
                    )
                }
            } // end SummarySection

        } // end Item
    } // end LazyColumn
}

/**
 * Places the header above the content lambda inside one Column, so rows emitted by the lambda
 * stack vertically beneath it.
 */
@Composable
fun SummarySection(
    header: String,
    content: @Composable () -> (Unit),
) {

    Column (
        modifier = Modifier
            .fillMaxWidth(),
    ){

        // The header is inset 16.dp on the start, while rows from SummaryTableRow have no
        // horizontal padding of their own.
        Text(
            text = header,
            modifier = Modifier
                .padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium,
        )

        content()

    }
}

/**
 * Lays out one label and value pair on a single line, with the value taking most of the width.
 */
@Composable
fun SummaryTableRow(
    title: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights 1f and 2f split the row width one third to two thirds, so on a 300.dp row the
        // title gets 100.dp, of which the last 16.dp is padding, and the value gets 200.dp.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 16.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        // wrapContentWidth measures the value at its own width and centres it within its
        // two-thirds slot.
        Text(
            text = value,
            modifier = Modifier
                .weight(2f)
                .wrapContentWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun SummaryTableRowBool(
    title: String,
    value: Boolean,
) {
    // Unlike SummaryTableRow, this row is inset 16.dp on both sides and gives the title no end
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier
                .weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = value.toString(),
            modifier = Modifier
                .weight(2f)
                .wrapContentWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
