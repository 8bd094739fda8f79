/*
 * Shows Swing file choosers for opening Excel, backup and license files and for saving Excel, Word
 * and backup files. The open dialogs return the picked path, or null when the dialog is cancelled
 * or closed. The save dialogs also add a missing extension and then pass the path through
 * uniqueOutputPath, so they never return a path that already exists. Each dialog is shown with a
 * null parent, so it is not tied to any window.
 */
package com.evvilor.tuantkb.ui

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The filter only limits which files are listed, and the returned path is not checked for an Excel
 * extension.
 */
fun chooseExcelFile(): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Chọn file Excel"
        fileFilter = FileNameExtensionFilter("Excel (*.xlsx, *.xls)", "xlsx", "xls")
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile.toPath()
    } else {
        null
    }
}

fun chooseExcelToSave(
    defaultName: String,
    dialogTitle: String,
): Path? {
    val chooser = JFileChooser().apply {
        this.dialogTitle = dialogTitle
        // This fills in the name field in advance. A plain name like "TKB.xlsx" is placed in the
        // chooser's current directory.
        selectedFile = File(defaultName)
        fileFilter = FileNameExtensionFilter("Excel (*.xlsx)", "xlsx")
    }

    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return null
    }

    val selected = chooser.selectedFile.toPath()
    // The check ignores case, so "Report.XLSX" is kept as it is. A name like "report" becomes
    // "report.xlsx", and "report.xls" becomes "report.xls.xlsx".
    val withExtension = if (selected.fileName.toString().endsWith(".xlsx", ignoreCase = true)) {
        selected
    } else {
        selected.resolveSibling("${selected.fileName}.xlsx")
    }

    return uniqueOutputPath(withExtension)
}

/** Save dialog for a Word document; ".docx" is appended when missing and an existing file is never returned. */
fun chooseWordToSave(defaultName: String): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Lưu file Word"
        selectedFile = File(defaultName)
        fileFilter = FileNameExtensionFilter("Word (*.docx)", "docx")
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val selected = chooser.selectedFile.toPath()
    return uniqueOutputPath(if (selected.fileName.toString().endsWith(".docx", ignoreCase = true)) selected else selected.resolveSibling("${selected.fileName}.docx"))
}

fun chooseBackupToSave(): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Lưu bản sao dữ liệu"
        selectedFile = File("TuanTKB_backup.tuantkb-backup.zip")
        fileFilter = FileNameExtensionFilter("TuanTKB backup (*.zip)", "zip")
    }

    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return null
    }

    val selected = chooser.selectedFile.toPath()
    // Any name that ends in ".zip" is kept. Otherwise the full ".tuantkb-backup.zip" suffix is
    // added, so "data" becomes "data.tuantkb-backup.zip".
    val withExtension = if (selected.fileName.toString().endsWith(".zip", ignoreCase = true)) {
        selected
    } else {
        selected.resolveSibling("${selected.fileName}.tuantkb-backup.zip")
    }

    return uniqueOutputPath(withExtension)
}

/**
 * If nothing exists at the path, it is returned unchanged. Otherwise an index is inserted before
 * the last dot: if "TuanTKB_backup.tuantkb-backup.zip" exists, the first name tried is
 * "TuanTKB_backup.tuantkb-backup_2.zip".
 */
private fun uniqueOutputPath(path: Path): Path {
    if (!Files.exists(path)) {
        return path
    }

    val fileName = path.fileName.toString()
    val extensionIndex = fileName.lastIndexOf('.')
    // The check is extensionIndex > 0, so a name that starts with its only dot counts as having no
    // extension, and ".xlsx" becomes ".xlsx_2".
    val baseName = if (extensionIndex > 0) fileName.substring(0, extensionIndex) else fileName
    val extension = if (extensionIndex > 0) fileName.substring(extensionIndex) else ""

    // Counting starts at 2 and goes up until a free name is found, with no upper limit.
    var index = 2
    while (true) {
        val candidate = path.resolveSibling("${baseName}_${index}${extension}")
        if (!Files.exists(candidate)) {
            return candidate
        }
        index += 1
    }
}

/**
 * Older ".tkbproj" files can be picked as well as ".zip" backups.
 */
fun chooseBackupToRestore(): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Chọn bản sao cần khôi phục"
        fileFilter = FileNameExtensionFilter("TuanTKB backup (*.zip, *.tkbproj)", "zip", "tkbproj")
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}

fun chooseLicenseFile(): Path? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Chọn file key TuanTKB"
        fileFilter = FileNameExtensionFilter("TuanTKB license (*.key, *.txt)", "key", "txt")
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}
