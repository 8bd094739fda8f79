/*
 * Menu entry point that passes the chosen path, export option and open-after-export flag unchanged
 * to the controller's Excel export.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.ExcelTimetableExportOption
import java.nio.file.Path

internal suspend fun exportExcelFromMenu(
    controller: AppController,
    path: Path,
    option: ExcelTimetableExportOption,
    openAfterExport: Boolean,
) {
    controller.exportSelectedExcel(path, option, openAfterExport)
}
