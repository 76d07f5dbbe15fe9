/*
 * Browses the Real-Time Database tab against the loaded GVDatabase. One test goes from the
 * device's vendor to its Android renderer and on to an extension page, taking the expected names
 * from a GLContextInfo query made apart from the app. The other checks a vendor's OS mask and
 * which vendors and renderers show once an OS is selected.
 */
package com.dorrovo.glviewpro

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DatabaseTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun browsesFromVendorToTheExtensionPage() {
        val gli = rule.awaitBoot()
        val device = GLContextInfo().apply { queryGlRenderer(rule.activity, 2); destroy() }
        rule.onNodeWithText("Real-Time Database").performClick()
        // Without Pro, the filter shows a lock notice and the list holds no Apple vendor.
        rule.onNodeWithText("Filter requires Pro version").assertExists()
        assertFalse(rule.hasText("Apple"))
        // Exactly one vendor may be flagged new, and it must be the one this device's context
        // reports.
        val vendor = gli.myDatabase.myVendors!!.single { it.myIsNew == true }
        assertEquals(device.myVendorName, vendor.myName)
        rule.onNodeWithText(vendor.myName!!).performClick()
        rule.onNodeWithText("2 renderer(s)").assertExists()
        val renderer = vendor.myRenderers.map { gli.myDatabase.myRenderers!![it]!! }
            .single { it.myIsNew == true && it.myOsId == OperatingSystem.Android.ordinal }
        assertEquals(device.myRendererName, renderer.myName)
        rule.onNodeWithText(renderer.myName!!).performClick()
        rule.onNodeWithText("${renderer.myExtensions.size} extensions(s)").assertExists()
        val supported = renderer.myExtensions.map { gli.myDatabase.myExtensions!![it]!! }
            .associate { it.myName to it.myIsSupported }
        // load starts every extension unsupported, so true here shows that this device's support
        // was applied to the renderer's list.
        assertEquals(true, supported["GL_OES_depth24"])
        assertEquals(false, supported["GL_IMG_texture_compression_pvrtc"])
        rule.onNodeWithText("GL_OES_depth24").performClick()
        // Lets the click open the extension page before the view tree is searched; shadowOf then
        // gives the URL the WebView last loaded.
        rule.waitForIdle()
        val webView = findWebView(rule.activity.window.decorView)!!
        assertEquals("https://registry.khronos.org/OpenGL/extensions/OES/OES_depth24.txt",
            shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun vendorsFollowTheirOsMaskAndRenderersTheirOsId() {
        val gli = rule.awaitBoot()
        val masks = gli.myDatabase.myVendors!!.associate { it.myName to it.myOsMaskId }
        // Bits 2 and 3 are the ordinals of Mac and iOS, so Apple's mask is 4 | 8 = 12.
        assertEquals((1 shl 2) or (1 shl 3), masks["Apple"])
        // With Mac selected, Qualcomm is hidden and Apple lists only Apple M1, not Apple A15 GPU.
        gli.mySelectedOs = OperatingSystem.Mac
        rule.onNodeWithText("Real-Time Database").performClick()
        assertFalse(rule.hasText("Qualcomm"))
        rule.onNodeWithText("Apple").performClick()
        rule.onNodeWithText("1 renderer(s)").assertExists()
        rule.onNodeWithText("Apple M1").assertExists()
        assertFalse(rule.hasText("Apple A15 GPU"))
        assertEquals("https://registry.khronos.org/vulkan/specs/latest/man/html/VK_KHR_swapchain.html",
            gli.getUrl("VK_KHR_swapchain"))
        // Each renderer's image must equal the native lookup for its OS id, as load computes it.
        assertTrue(gli.myDatabase.myRenderers!!.values.all { it.myImage == gli.gvDatabaseGetOsImageRenderer(it.myOsId) })
    }
}
