package com.dorrovo.glviewpro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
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
        Dispatchers.setMain(boot)
        rule.mainClock.autoAdvance = false
        try {
            ActivityScenario.launch(MainActivity::class.java)
            rule.onNodeWithText("Device analysis, this may take a few seconds...").assertExists()
            rule.waitUntil(120_000) {
                boot.scheduler.advanceUntilIdle()
                rule.mainClock.advanceTimeByFrame()
                rule.onAllNodesWithText("Summary").fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            Dispatchers.resetMain()
            rule.mainClock.autoAdvance = true
        }
        rule.onNodeWithText("Submit").assertExists()
    }

    @Test
    fun resourceTableKeepsTheIdsOfR() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            var shipped = 0
            for (field in R.drawable::class.java.fields) {
                val id = activity.resources.getIdentifier(field.name, "drawable", activity.packageName)
                if (id != 0) {
                    assertEquals(field.name, field.getInt(null), id)
                    shipped++
                }
            }
            assertEquals(65, shipped)
            assertEquals(R.string.app_name, activity.resources.getIdentifier("app_name", "string", activity.packageName))
        }
    }
}
