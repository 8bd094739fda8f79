package com.evvilor.tuantkb.domain

/** Kết quả nhập: danh sách phân công + danh mục tạo mới. */
data class AssignmentImportResult(
    val assignments: List<TeachingAssignment>,
    val createdClasses: List<SchoolClass>,
    val createdSubjects: List<Subject>,
    val createdRooms: List<Room>,
    val createdTeachers: List<Teacher> = emptyList(),
    val createdCampuses: List<Campus> = emptyList(),
    val issues: List<ImportIssue>,
    val sheetName: String? = null,
    val dataRowCount: Int = 0,
)
