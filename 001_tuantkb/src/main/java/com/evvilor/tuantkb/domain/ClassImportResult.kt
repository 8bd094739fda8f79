package com.evvilor.tuantkb.domain

/**
 * Kết quả nhập lớp: các lớp nhận dạng được + những vấn đề để người dùng kiểm tra.
 */
data class ClassImportResult(
    val classes: List<SchoolClass>,
    val issues: List<ImportIssue>
)
