/*
 * Checks the startup of MainActivity and its resources. The first test holds the main dispatcher
 * so the booting text can be seen. It then drives that dispatcher and the compose clock by hand
 * until the tabs appear, and checks that a recreated activity keeps the same GLviewInterface. The
 * second test checks that every drawable the runtime ships has the id R declares.
 */
package com.dorrovo.glviewpro

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class BootTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun showsTheBootingScreenUntilTheAnalysisHasRun() {
        // query() resumes on Dispatchers.Main: holding it keeps the booting screen up, and the
        // spinner never ends, so frames are advanced by hand while it shows.
        val boot = StandardTestDispatcher()
        val scenario: ActivityScenario<MainActivity>
        // setMain precedes launch, so boot's main-thread resumes queue on boot instead of running
        // at once.
        Dispatchers.setMain(boot)
        rule.mainClock.autoAdvance = false
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            rule.onNodeWithText("Device analysis, this may take a few seconds...").assertExists()
            // Each poll runs all queued work, then one frame, until a Summary node exists.
            rule.waitUntil(120_000) {
                boot.scheduler.advanceUntilIdle()
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText("Summary").fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // Reset in finally so a failure or timeout does not leave later tests with a held
            // dispatcher or a manual clock.
            Dispatchers.resetMain()
            rule.mainClock.autoAdvance = true
        }
        rule.onNodeWithText("Submit").assertExists()

        // A recreated activity skips the boot and keeps the analysis.
        var booted: GLviewInterface? = null
        scenario.onActivity { booted = interfaceOf(it) }
        scenario.recreate()
        rule.onNodeWithText("Summary").assertExists()
        // assertSame checks identity: recreate must hand back the ViewModel's existing interface,
        // not one from a new boot.
        scenario.onActivity { assertSame(booted, interfaceOf(it)) }
    }

    @Test
    fun resourceTableKeepsTheIdsOfR() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var shipped = 0
        for (field in R.drawable::class.java.fields) {
            val id = context.resources.getIdentifier(field.name, "drawable", context.packageName)
            // getIdentifier gives 0 for a drawable that R names but the runtime lacks; such fields
            // are skipped, and exactly 65 must ship.
            if (id != 0) {
                assertEquals(field.name, field.getInt(null), id)
                shipped++
            }
        }
        assertEquals(65, shipped)
        assertEquals(R.string.app_name, context.resources.getIdentifier("app_name", "string", context.packageName))
    }
}
