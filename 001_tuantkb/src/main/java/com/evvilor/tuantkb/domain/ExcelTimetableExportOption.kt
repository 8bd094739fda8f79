/*
 * Lists the Excel timetable export choices, each pairing a Vietnamese display label with a default
 * .xlsx file name and, for the three whole-school entries, a TimetableSessionScope.
 */
package com.evvilor.tuantkb.domain

enum class ExcelTimetableExportOption(val label: String, val defaultFileName: String, val sessionScope: TimetableSessionScope? = null) {
    BY_CLASS("TKB theo lớp (mỗi lớp một trang)", "TuanTKB_TKB_theo_lop.xlsx"),
    WHOLE_SCHOOL_MORNING("TKB toàn trường – giáo viên (sáng)", "TuanTKB_TKB_toan_truong_giao_vien_buoi_sang.xlsx", TimetableSessionScope.MORNING),
    WHOLE_SCHOOL_AFTERNOON("TKB toàn trường – giáo viên (chiều)", "TuanTKB_TKB_toan_truong_giao_vien_buoi_chieu.xlsx", TimetableSessionScope.AFTERNOON),
    WHOLE_SCHOOL_BOTH("TKB toàn trường (sáng – chiều)", "TuanTKB_TKB_toan_truong_giao_vien_sang_chieu.xlsx", TimetableSessionScope.BOTH),
    /**
     * FULL_DATA, like BY_CLASS, keeps the null default for sessionScope.
     */
    FULL_DATA("TKB Full Data", "TuanTKB_TKB_Full_DATA.xlsx")
}
