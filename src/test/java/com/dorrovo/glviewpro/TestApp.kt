/*
 * Shared helpers for the Compose tests of MainActivity: waiting for boot, reaching the
 * GLviewInterface kept by GLViewModel, and polling for texts.
 */
package com.dorrovo.glviewpro

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until the boot has ended and the tab bar shows. */
fun AppRule.awaitBoot(): GLviewInterface {
    // A Summary node marks the end of boot; this waits up to two minutes.
    waitUntil(120_000) { onAllNodesWithText("Summary").fetchSemanticsNodes().isNotEmpty() }
    return interfaceOf(activity)
}

/**
 * The !! throws until the ViewModel holds an interface, so call this after boot.
 */
fun interfaceOf(activity: ComponentActivity): GLviewInterface =
    ViewModelProvider(activity)[GLViewModel::class.java].myInterface!!

fun AppRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun AppRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { hasText(text, substring) }
