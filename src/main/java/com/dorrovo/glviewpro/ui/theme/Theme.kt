/*
 * Wraps content in Material 3 with one of two fixed color schemes, picked by darkTheme, which
 * defaults to the system's dark-mode setting; only primary and secondary are set, and other roles
 * keep the scheme defaults.
 */
package com.dorrovo.glviewpro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(primary = Color(0xFF6200EE), secondary = Color(0xFF03DAC5))
private val DarkColors = darkColorScheme(primary = Color(0xFFBB86FC), secondary = Color(0xFF03DAC5))

@Composable
fun GLviewPROTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
