/*
 * Launches the Compose desktop application and computes a starting window size from the screen's
 * work area, returning 1280 by 760 whenever that lookup throws.
 */
package com.evvilor.tuantkb

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import java.awt.GraphicsEnvironment

fun main() = application(content = ComposableSingletonsMainKt.appContent)

internal fun calculateInitialWindowSize(): DpSize {
    val fallback = DpSize(1280.dp, 760.dp)
    return try {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // maximumWindowBounds = work area trên màn hình có cửa sổ (trừ menu bar/dock).
        val usable = env.maximumWindowBounds
        // Leaves a 32-unit margin but never goes below 960 by 620, so on a very small screen the
        // result can exceed the real work area.
        val usableWidth = (usable.width - 32).coerceAtLeast(960)
        val usableHeight = (usable.height - 32).coerceAtLeast(620)

        // Example: usable width 1888 gives 1736, capped to 1320; usable width 1000 gives 920,
        // raised to 1000.
        val width = (usableWidth * 0.92)
            .toInt()
            .coerceAtMost(1320)
            .coerceAtLeast(minOf(1080, usableWidth))
            .coerceAtMost(usableWidth)
        val height = (usableHeight * 0.90)
            .toInt()
            .coerceAtMost(780)
            .coerceAtLeast(minOf(620, usableHeight))
            .coerceAtMost(usableHeight)

        DpSize(width.dp, height.dp)
    } catch (e: Throwable) {
        fallback
    }
}
