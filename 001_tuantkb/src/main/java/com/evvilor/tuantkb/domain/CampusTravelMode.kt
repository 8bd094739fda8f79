package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/** Cách di chuyển giữa hai cơ sở. */
@Serializable
enum class CampusTravelMode(val label: String) {
    CONSECUTIVE("Cho phép liên tiếp"),
    /**
     * Default mode of CampusTravelRule, whose freePeriods defaults to 1.
     */
    FREE_PERIODS("Cần N tiết trống"),
    SAME_SESSION("Không đổi cơ sở trong buổi")
}
