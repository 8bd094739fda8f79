package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Quy tắc riêng cho một cặp cơ sở đến–đi ("từ … đến", có hướng).
 */
@Serializable
data class CampusTravelRule(
    val fromCampusId: String,
    val toCampusId: String,
    val mode: CampusTravelMode = CampusTravelMode.FREE_PERIODS,
    val freePeriods: Int = 1
)
