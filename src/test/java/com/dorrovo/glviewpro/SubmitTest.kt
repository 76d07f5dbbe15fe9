/*
 * Runs the Submit tab's upload against the local server from stubs/AwsStub.java. A successful
 * upload stores both the GL and the Vulkan report byte for byte as cached and is remembered, so
 * Submit later shows the done text. An unknown bucket and a null myAppConfig each end on the error
 * screen with their message.
 */
package com.dorrovo.glviewpro

import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Uploads go to stubs/AwsStub.java, which the test command starts and keeps its objects under stub.dir. */
@RunWith(AndroidJUnit4::class)
class SubmitTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val upload = "Upload GL and Vulkan Information"

    @Test
    fun uploadsBothReports() {
        val gli = rule.awaitBoot()
        rule.onNodeWithText("Submit").performClick()
        rule.onNodeWithText(upload).performClick()
        rule.waitUntil(60_000) { rule.hasText("Renderer information was successfully uploaded. Thanks!") }
        // The names come from the app's own native calls, for the current GL context and Vulkan
        // device 0 at this API level.
        val names = listOf(gli.gvGetGLGetReportFilename(gli.myGLContextIndex, Build.VERSION.SDK_INT),
            gli.gvGetVkGetReportFilename(0, Build.VERSION.SDK_INT))
        for (name in names) {
            // The server stores each object as stub.dir/s3/BUCKET/KEY, so this is bucket
            // glview-reports, key public/NAME.
            val stored = File(System.getProperty("stub.dir"), "s3/glview-reports/public/$name")
            assertEquals(File(rule.activity.cacheDir, name).readText(), stored.readText())
        }
        assertTrue(File(rule.activity.cacheDir, names[1]).readText().contains("llvmpipe"))
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Summary").performClick()
        rule.onNodeWithText("Submit").performClick()
        // After leaving and returning, Submit shows the done text and no upload button.
        rule.onNodeWithText("Renderer information was already successfully uploaded. Thanks!").assertExists()
        assertFalse(rule.hasText(upload))
        assertTrue(GLviewInterface(rule.activity).myWasUploaded)
    }

    @Test
    fun failedUploadsShowTheError() {
        val gli = rule.awaitBoot()
        // The server has no such bucket and answers NoSuchBucket, whose message the error screen
        // is expected to show.
        gli.myAppConfig = gli.myAppConfig!!.copy(storage = GLviewInterface.StorageConfig("no-such-bucket", "us-east-1"))
        rule.onNodeWithText("Submit").performClick()
        rule.onNodeWithText(upload).performClick()
        rule.waitUntil(60_000) { rule.hasText("Failed to upload renderer information. Please try again.") }
        rule.onNodeWithText("The specified bucket does not exist").assertExists()
        rule.onNodeWithText("Back").performClick()
        // After a failure, Back offers the upload again and myWasUploaded stays false.
        rule.onNodeWithText(upload).assertExists()
        assertFalse(gli.myWasUploaded)
        // An exception with no message, here the missing config's !!, still ends on the error screen.
        gli.myAppConfig = null
        rule.onNodeWithText(upload).performClick()
        rule.waitUntil(60_000) { rule.hasText("Failed to upload renderer information. Please try again.") }
        rule.onNodeWithText("java.lang.NullPointerException").assertExists()
    }
}
