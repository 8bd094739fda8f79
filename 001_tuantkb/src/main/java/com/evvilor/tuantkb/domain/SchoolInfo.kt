package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/** Thông tin chung của trường. */
@Serializable
data class SchoolInfo(
    val name: String = "Trường học mới",
    val schoolYear: String = "2026-2027",
    val semester: Int = 1,
    val timetableNumber: Int = 1,
    val effectiveDate: String = "",
    val address: String = "",
    val schoolType: SchoolType = SchoolType.SECONDARY_HIGH,
    val multipleCampuses: Boolean = false,
)
