/*
 * Wraps content in Material 3 theming, picking a dark or light color scheme from the system
 * setting.
 */
package com.jalderia.tornadowatch.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sets four roles; the rest use darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFF9A825),
    secondary = Color(0xFF90A4AE),
    background = Color(0xFF0E1116),
    surface = Color(0xFF161B21),
)

/**
 * Only primary and secondary are overridden; other roles keep lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFB26A00),
    secondary = Color(0xFF546E7A),
)

@Composable
fun TornadoWatchTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
