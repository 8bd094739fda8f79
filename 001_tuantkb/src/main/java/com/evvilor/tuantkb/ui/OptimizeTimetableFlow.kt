/*
 * Menu entry point that suspends while the controller optimizes the timetable in the given
 * optimization mode.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.OptimizationMode

internal suspend fun optimizeTimetableFromMenu(
    controller: AppController,
    mode: OptimizationMode,
) {
    controller.optimizeTimetable(mode)
}
