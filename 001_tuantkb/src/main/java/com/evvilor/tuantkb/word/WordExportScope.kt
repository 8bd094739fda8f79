/*
 * Lists the three Word export scopes, each pairing a display label with the default .docx file
 * name used for that export.
 */
package com.evvilor.tuantkb.word

enum class WordExportScope(
    val label: String,
    val defaultFileName: String
) {
    ALL(
        label = "Word – TKB toàn trường",
        defaultFileName = "TuanTKB_TKB_toan_truong.docx"
    ),
    CLASS(
        label = "Word – TKB theo lớp",
        defaultFileName = "TuanTKB_TKB_theo_lop.docx"
    ),
    TEACHER(
        label = "Word – TKB theo giáo viên",
        defaultFileName = "TuanTKB_TKB_theo_giao_vien.docx"
    )
}
