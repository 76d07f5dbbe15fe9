package com.dorrovo.glviewpro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in its host and prints the texts on screen once the boot has ended:
 * mvn test -Dtest=StartApp (left out of the test run).
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.awaitBoot()
        val root = rule.onNode(isRoot()).fetchSemanticsNode()
        fun print(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.children.forEach { print(it) }
        }
        println("== ${rule.activity.title} ==")
        print(root)
    }
}
