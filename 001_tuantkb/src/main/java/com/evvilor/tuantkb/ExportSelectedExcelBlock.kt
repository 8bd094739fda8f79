/*
 * Writes the project timetable to Excel in one of three layouts and reports the outcome in the
 * controller's status message. It returns true only when the export itself succeeds. When
 * per-campus export is enabled and the school has multiple campuses, it writes a folder containing
 * a whole-school workbook and one workbook per campus. Otherwise it writes a single file limited
 * to the selected campuses. On success, it can then ask the desktop to open that single file.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.ExcelTimetableExportOption
import com.evvilor.tuantkb.domain.forCampuses

import java.awt.Desktop
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportSelectedExcelBlock(
  openAfterExport: Boolean,
  controller: AppController,
  destination: Path,
  option: ExcelTimetableExportOption,
): Boolean {
  // Every exception thrown during export is caught here and becomes a status message rather than
  // propagating.
  val exported = runCatching {
    val campusIds = controller.project.campuses.map { it.id }.toSet()
    // Drops any selected ids that no longer match a campus in the project.
    val selectedCampusIds = controller.exportCampusIds.intersect(campusIds)
    if (controller.exportEachCampus && controller.project.school.multipleCampuses) {
      // The folder is placed beside the destination and named from the file name without its last
      // extension, so "tkb.xlsx" becomes "tkb" plus the suffix.
      val directory =
          destination.resolveSibling(
              destination.fileName.toString().substringBeforeLast(".") + "_cac_co_so",
          )
      java.nio.file.Files.createDirectories(directory)
      // Sends the chosen option to the matching exporter. Any option other than FULL_DATA or
      // BY_CLASS requires a session scope, and a null scope fails the whole export.
      fun write(source: com.evvilor.tuantkb.domain.SchoolProject, path: Path) {
        when (option) {
          ExcelTimetableExportOption.FULL_DATA ->
              controller.excelExporter.exportFullData(
                  source,
                  path,
                  controller.exportClasses,
                  controller.exportTeachers,
                  controller.exportRooms,
              )
          ExcelTimetableExportOption.BY_CLASS -> controller.excelExporter.exportByClass(source, path)
          else ->
              controller.excelExporter.exportWholeSchoolByTeacher(
                  source,
                  path,
                  requireNotNull(option.sessionScope),
              )
        }
      }
      // The whole-school workbook is written before the per-campus files, whatever the selection
      // is.
      write(controller.project, directory.resolve("Toan_truong.xlsx"))
      // An empty selection exports every campus.
      controller.project.campuses
          .filter { selectedCampusIds.isEmpty() || it.id in selectedCampusIds }
          .forEachIndexed { index, campus ->
            val safeName = campus.name.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_")
            write(
                controller.project.forCampuses(setOf(campus.id)),
                directory.resolve("${index + 1}_$safeName.xlsx"),
            )
          }
    } else {
      val project = controller.project.forCampuses(selectedCampusIds)
      when (option) {
        ExcelTimetableExportOption.FULL_DATA ->
            controller.excelExporter.exportFullData(
                project,
                destination,
                controller.exportClasses,
                controller.exportTeachers,
                controller.exportRooms,
            )
        ExcelTimetableExportOption.BY_CLASS ->
            controller.excelExporter.exportByClass(project, destination)
        else ->
            controller.excelExporter.exportWholeSchoolByTeacher(
                project,
                destination,
                requireNotNull(option.sessionScope),
            )
      }
    }
  }.onSuccess {
    controller.statusMessage =
        if (controller.exportEachCampus && controller.project.school.multipleCampuses) {
          "Đã xuất thư mục: ${destination.fileName.toString().substringBeforeLast(".") + "_cac_co_so"}"
        } else {
          "Đã xuất Excel: ${destination.fileName}"
        }
  }.onFailure {
    controller.statusMessage = "Không thể xuất Excel: ${it.message}"
  }.isSuccess
  // A failed export skips the open step and returns false.
  if (!exported || !openAfterExport) return exported
  // Per-campus export writes a folder, so there is no single file to open.
  if (controller.exportEachCampus && controller.project.school.multipleCampuses) return true
  // A failure here leaves the written file in place and only changes the status message. The
  // function still returns true.
  runCatching {
    if (!Desktop.isDesktopSupported()) {
      error("Máy tính không hỗ trợ mở file tự động")
    }
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.OPEN)) {
      error("Hệ thống không hỗ trợ lệnh mở file")
    }
    desktop.open(destination.toFile())
  }.onSuccess {
    controller.statusMessage = "Đã xuất và mở Excel: ${destination.fileName}"
  }.onFailure {
    controller.statusMessage = "Đã xuất Excel, nhưng không thể tự mở file: ${it.message}"
  }
  return true
}
