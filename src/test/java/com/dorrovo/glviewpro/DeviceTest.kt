/*
 * Checks the device tabs against what the hardware reports: the Summary rows, the OpenGL tab's
 * context switch and collapsible groups, the Vulkan device, and About. It also checks that every
 * node of the GL and Vulkan info trees formats to text, and that reports for unknown renderer
 * indices fail. Expected GL strings come from device(), which queries a context outside the app.
 */
package com.dorrovo.glviewpro

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** What the device reports for a context of that version, read apart from the app. */
    private fun device(version: Int): GLContextInfo {
        // The strings are copied into fields before destroy, so they stay readable after the
        // context is gone.
        val info = GLContextInfo()
        info.queryGlRenderer(rule.activity, version)
        info.destroy()
        return info
    }

    private fun scrollTo(text: String) {
        // Scrolling the first scrollable node brings lazily composed rows into the tree; before
        // that, assertExists could not find an off-screen row.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun summaryShowsTheDevice() {
        rule.awaitBoot()
        val gles2 = device(2)
        for (text in listOf("Android 15 (API Level 35)", "Resolution", "Screen density", gles2.myVendorName,
                gles2.myVersionString, gles2.myGLESVersionString)) {
            scrollTo(text)
        }
        // Only the scroll to Version brings the renderer row in. The Vulkan version must be three
        // dot-separated numbers, such as 1.3.275, and must appear on screen.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Version"))
        assertTrue(rule.hasText(gles2.myRendererName))
        assertTrue(Regex("""\d+\.\d+\.\d+""").matches(interfaceOf(rule.activity).myVkVersionString!!))
        assertTrue(rule.hasText(interfaceOf(rule.activity).myVkVersionString!!))
    }

    @Test
    fun openGLTabSwitchesContextsAndExpandsGroups() {
        rule.awaitBoot()
        rule.onNodeWithText("OpenGL").performClick()
        rule.onNodeWithText("Version: " + device(2).myVersionString).assertExists()
        rule.onNodeWithText("GLES 1.1").performClick()
        // The GLES 1.1 context shows its own version and has no shading language row, as GLES 1.1
        // has no shading language.
        rule.onNodeWithText("Version: " + device(1).myVersionString).assertExists()
        assertFalse(rule.hasText("Shading language version", substring = true))
        rule.onNodeWithText("Limits").performClick()
        rule.onNodeWithText("Max texture size: ", substring = true).assertExists()
        rule.onNodeWithText("Limits").performClick()
        assertFalse(rule.hasText("Max texture size: ", substring = true))
    }

    @Test
    fun vulkanTabShowsTheDevice() {
        val gli = rule.awaitBoot()
        rule.onNodeWithText("Vulkan").performClick()
        // Opening the llvmpipe device shows its API version and a CPU device type.
        rule.onNodeWithText("llvmpipe", substring = true).performClick()
        rule.onNodeWithText("API version: " + gli.myVkVersionString).assertExists()
        rule.onNodeWithText("Device type: CPU").assertExists()
    }

    @Test
    fun everyRowOfTheLibraryFormats() {
        val gli = rule.awaitBoot()
        val kinds = mutableSetOf<String>()
        fun check(node: GLviewInterface.Node) {
            val text = getTextForNode(node, gli)
            // Every node must format to non-empty text with no '%' character; its name attribute
            // is gathered to check coverage.
            assertTrue(node.toString(), text.isNotEmpty() && !text.contains('%'))
            kinds.add(node.attributes["name"]!!)
            node.children?.forEach { check(it) }
        }
        (gli.myGLNodes + gli.myVkNode).forEach { root -> root!!.children!!.forEach { check(it) } }
        // Exactly these nine kinds must occur, so a kind that no tree uses, or a new one, fails
        // here.
        assertEquals(setOf("STR", "STR2", "PUSH", "PUSHI", "PUSHS", "1I", "2I", "3I", "2F"), kinds)
        val limits = gli.myGLNodes[1]!!.children!!.first { it.attributes["name"] == "PUSH" }
        assertEquals("icn_5", getImageName(limits))
        // The first PUSH under myGLNodes[1] carries image icn_5, while the first child of its last
        // child has none.
        assertNull(getImageName(gli.myGLNodes[1]!!.children!!.last().children!!.first()))
    }

    @Test
    fun unknownRendererHasNoReport() {
        val gli = rule.awaitBoot()
        val path = File(rule.activity.cacheDir, "unknown.xml")
        // Unknown indices, 5 for GL and 3 for Vulkan, give -1 and write no file; the Vulkan info
        // for 7 parses to a root with null children.
        assertEquals(-1, gli.oevSaveGLReport(path.absolutePath, 5))
        assertEquals(-1, gli.oevSaveVkReport(path.absolutePath, 3))
        assertFalse(path.exists())
        assertNull(gli.parseXml(gli.gvGetVkInfo(7)).children)
        assertEquals(0, gli.oevSaveGLReport(path.absolutePath, 1))
        // Index 1 saves and returns 0, and the file parses to a tree equal to myGLNodes[1].
        assertEquals(gli.parseXml(path.readText()), gli.myGLNodes[1])
    }

    @Test
    fun aboutTabShowsTheNameAndFeatures() {
        rule.awaitBoot()
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("GLview PRO").assertExists()
        rule.onNodeWithText("Database").assertExists()
        rule.onNodeWithText("GPU vendors, renderers and their extensions").assertExists()
    }
}
