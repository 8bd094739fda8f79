/*
 * Menu entry point that suspends while the controller solves the timetable.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.AppController

internal suspend fun solveTimetableFromMenu(controller: AppController) {
    controller.solveTimetable()
}
