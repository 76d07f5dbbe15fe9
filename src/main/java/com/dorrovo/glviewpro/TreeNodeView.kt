/*
 * Shows a GLviewInterface.Node tree as an expandable list in Compose. TreeNodeView adds padding
 * and passes the root's children to TreeNodeViewInternal. That composable keeps the list of
 * expanded nodes and builds one LazyColumn, which the recursive nodes/node extensions fill with
 * one item per visible node. Each row comes from TreeRow, which finds an icon through getImageName
 * and a drawable lookup, and a label through getTextForNode, which switches on the node's "name"
 * attribute and may fetch localized strings from the owner. Clicking a row that has children adds
 * or removes that node from the expanded list, and the list is then recomposed.
 */
package com.dorrovo.glviewpro

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Returns a drawable name built from the "image1" attribute, so "5" gives "icn_5"; a missing or
 * non-integer attribute yields null.
 */
fun getImageName(node: GLviewInterface.Node) : String? {
    val image1 = node.attributes["image1"]?.toIntOrNull()
    // 0xffffffff.toInt() equals -1, so an image1 of "-1" means no image; a value like "4294967295"
    // already fails toIntOrNull and also gives null.
    return image1?.let { image1 ->
        if (image1 != 0xffffffff.toInt()) {
            "icn_${image1}"
        } else {
            null
        }
    }
}

/**
 * Builds the row label from the "name" attribute. An unlisted or null name falls through to the
 * empty string at the end, and so does a branch that finds no numeric text_id.
 */
fun getTextForNode(node: GLviewInterface.Node, owner: GLviewInterface) : String {
    when(node.attributes["name"]) {
        "STR" -> {
            return node.attributes["text"] ?: ""
        }
        "STR2S" -> {
            val idText = node.attributes["text_id"] ?: ""
            val text = node.attributes["text"] ?: ""
            // The id is shown raw, not localized: text_id "12" and text "Foo" give "12: Foo".
            return idText + ": " + text
        }

        "PUSHS" -> {
            return node.attributes["text"] ?: ""
        }

        "PUSHSI" -> {
            val text = node.attributes["text"] ?: ""
            val value = node.attributes["value"] ?: ""
            // Text "Speed" and value "3" give "Speed (3)"; a missing value gives "Speed ()".
            return text + " ($value)"
        }

        "STR2" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            val text = node.attributes["text"] ?: ""
            if ( textId != null ) {
                var string = owner.getLocalizedString(textId)
                // Every literal "%s" in the localized string is replaced with text. Without a
                // numeric text_id this branch returns nothing and falls through to "".
                string = string.replace("%s", text, false)
                return string
            }
        }

        "PUSH" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()
            textId?.let {
                return owner.getLocalizedString(textId)
            }
        }

        "PUSHI" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            val value = node.attributes["value"] ?: ""
            // Unlike PUSH, PUSHI falls back to the raw text attribute when text_id is missing or
            // not numeric.
            if (textId != null) {
                val text = owner.getLocalizedString(textId)
                return text + " ($value)"
            } else {
                val text = node.attributes["text"] ?: ""
                return text + " ($value)"
            }
        }

        "1I" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            // A missing or non-numeric value is formatted as 0.
            var value = node.attributes["value"]?.toIntOrNull() ?: 0
            textId?.let {
                // The localized string is the format pattern, so its specifier must accept an Int;
                // "Level %d" with value "4" gives "Level 4".
                return String.format(owner.getLocalizedString(textId), value)
            }
        }

        "2I" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            var value0 = node.attributes["value0"]?.toIntOrNull() ?: 0
            var value1 = node.attributes["value1"]?.toIntOrNull() ?: 0
            textId?.let {
                return String.format(owner.getLocalizedString(textId), value0, value1)
            }
        }

        "3I" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            var value0 = node.attributes["value0"]?.toIntOrNull() ?: 0
            var value1 = node.attributes["value1"]?.toIntOrNull() ?: 0
            var value2 = node.attributes["value2"]?.toIntOrNull() ?: 0
            textId?.let {
                return String.format(owner.getLocalizedString(textId), value0, value1, value2)
            }
        }

        "1F" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            // A missing or unparsable value becomes 0.0f; pattern "%.1f" with value "1.5" gives
            // "1.5".
            var value = node.attributes["value"]?.toFloatOrNull() ?: 0.0f
            textId?.let {
                return String.format(owner.getLocalizedString(textId), value)
            }
        }

        "2F" -> {
            val idText = node.attributes["text_id"]
            val textId = idText?.toIntOrNull()

            var value0 = node.attributes["value0"]?.toFloatOrNull() ?: 0.0f
            var value1 = node.attributes["value1"]?.toFloatOrNull() ?: 0.0f
            textId?.let {
                return String.format(owner.getLocalizedString(textId), value0, value1)
            }
        }
    }

    // Reached by unknown or null names, and by the localized branches when text_id is absent or
    // not an integer.
    return ""
}

@Composable
fun TreeNodeView(root: GLviewInterface.Node, owner: GLviewInterface) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxSize()  // Fill the whole available area
    ) {
        TreeNodeViewRoot(root, owner)
    }
}

@Composable
fun TreeNodeViewRoot(root: GLviewInterface.Node, owner: GLviewInterface) {
    // The root itself is never drawn: its children start the list, and a null children list shows
    // nothing.
    root.children?.let {
        TreeNodeViewInternal(it, owner)
    }
}

@Composable
fun TreeRow(node: GLviewInterface.Node, owner: GLviewInterface, expanded: Boolean, toggleExpanded: (node: GLviewInterface.Node) -> Unit) {
    val imageName = getImageName(node)
    // True only when children is non-null and non-empty. The same test decides whether a click
    // toggles the row and whether the arrow icon appears.
    val hasChildren = node.children?.isEmpty() == false
    val text = getTextForNode(node, owner)
    val textColorCurrent = LocalContentColor.current

    val imageId = imageName?.let {
        // getIdentifier returns 0 when the app package has no drawable by that name, and the elvis
        // covers a null name, so 0 always means no image.
        owner.context.resources.getIdentifier(imageName, "drawable", owner.context.packageName)
    } ?: 0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .background(Color.Transparent)
            .clickable {
                // Leaf rows still respond to clicks but do nothing.
                if (hasChildren) {
                    toggleExpanded(node)
                }
            },  // Click entire row
        verticalAlignment = Alignment.CenterVertically
    ) {

        // This check keeps painterResource from being called with id 0.
        if (imageId != 0) {
            Image(
                painter = painterResource(imageId),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)  // Set desired size for the image
                    .clip(MaterialTheme.shapes.small),
                contentScale = ContentScale.Crop
            )
        }

        // weight(1f) lets the text take the free width, which pushes the arrow to the row's right
        // edge.
        Text(
            text = text,
            color = textColorCurrent,
            modifier = Modifier.weight(1f),  // Text gets all available space
        )

        // Show icon if it has children
        if (node.children?.isEmpty() == false) {
            Icon(
                imageVector = if(!expanded) Icons.AutoMirrored.Rounded.KeyboardArrowRight
                              else Icons.Rounded.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(24.dp)  // Set desired size for the image
            )
        }
    }
}

@Composable
fun TreeNodeViewInternal(nodes: List<GLviewInterface.Node>, owner: GLviewInterface) {
    // remember keeps the expansion list across recompositions. Because it is a snapshot state
    // list, add and remove trigger recomposition of the LazyColumn. contains and remove match
    // nodes by Node equality.
    val expandedItems = remember { mutableStateListOf<GLviewInterface.Node>() }
    LazyColumn {
        nodes(
            owner,
            nodes, { expandedItems.contains(it) },
            { item ->
                if (expandedItems.contains(item)) {
                    // The toggle adds a node only when it is absent, so each node appears at most
                    // once and remove clears it fully.
                    expandedItems.remove(item)  // Collapse
                } else {
                    expandedItems.add(item)  // Expand
                }
            }
            )
    }
}

fun LazyListScope.nodes(owner: GLviewInterface, nodes: List<GLviewInterface.Node>,
                        isExpanded: (node: GLviewInterface.Node) -> Boolean,
                        toggleExpanded: (node: GLviewInterface.Node) -> Unit)
{
    // Items are emitted in list order; with the recursion in node this gives depth-first order.
    nodes.forEach { node ->
        node(node, owner, isExpanded, toggleExpanded)
    }
}

fun LazyListScope.node(node: GLviewInterface.Node, owner: GLviewInterface,
                       isExpanded: (node: GLviewInterface.Node) -> Boolean,
                       toggleExpanded: (node: GLviewInterface.Node) -> Unit)
{
    // Each node is its own lazy item with no key, so items are identified by position.
    item {
        TreeRow(node, owner, isExpanded(node), toggleExpanded)
    }

    // Children are emitted right after their parent's item. Rows get no indent by depth.
    // Collapsing a parent hides its descendants but leaves their entries in the expanded list, so
    // they come back expanded when the parent reopens.
    if (isExpanded(node)) {
        node.children?.let { nodes ->
            nodes(owner, nodes, isExpanded, toggleExpanded)
        }
    }
}
