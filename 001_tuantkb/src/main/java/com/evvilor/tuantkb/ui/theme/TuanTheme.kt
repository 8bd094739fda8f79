/*
 * Wraps the given composable content in Material 3 with one fixed light color scheme, so every
 * screen inside TuanTheme reads the same colors for primary, secondary, background, surface, error
 * and outline roles, with all other roles left at the library's light defaults.
 */
package com.evvilor.tuantkb.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val TuanColors = lightColorScheme(
    primary = Color(0xFF1E5AA8),
    secondary = Color(0xFF5A6473),
    background = Color(0xFFF3F5F9),
    surface = Color.White,
    error = Color(0xFFB3261E),
    outlineVariant = Color(0xFFD3D9E2),
)

/** Giao diện chung của TuanTKB. */
@Composable
fun TuanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TuanColors, content = content)
}
