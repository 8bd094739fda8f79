/*
 * Describes the three spreadsheet templates for teaching assignments. Each one gives a display
 * label, the sheet name, the header row and a suggested file name for the exported workbook.
 */
package com.evvilor.tuantkb.excel

enum class AssignmentTemplateLayout(
    val label: String,
    val sheetName: String,
    val headers: List<String>,
    val defaultFileName: String,
) {
    /**
     * All three layouts share the same seven headers. Only the second to fourth columns change
     * order, so the column rows are grouped by comes right after TT.
     */
    BY_CLASS(
        label = "PCGD theo lớp",
        sheetName = "PCGD_LOP",
        headers = listOf("TT", "Lớp học", "Môn học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn"),
        defaultFileName = "TuanTKB_Mau_PCGD_theo_LOP.xlsx",
    ),
    BY_TEACHER(
        label = "PCGD theo giáo viên",
        sheetName = "PCGD_GIAO_VIEN",
        headers = listOf("TT", "Giáo viên", "Môn học", "Lớp học", "Phòng chức năng", "Số tiết", "Giới hạn"),
        defaultFileName = "TuanTKB_Mau_PCGD_theo_GIAO_VIEN.xlsx",
    ),
    BY_SUBJECT(
        label = "PCGD theo môn học",
        sheetName = "PCGD_MON_HOC",
        headers = listOf("TT", "Môn học", "Lớp học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn"),
        defaultFileName = "TuanTKB_Mau_PCGD_theo_MON_HOC.xlsx",
    ),
}
