/*
 * Gives each school level a display label and an inclusive grade span, which grades exposes as a
 * range; for example, SECONDARY_HIGH covers grades 6 to 12.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SchoolType(val label: String, val firstGrade: Int, val lastGrade: Int) {
    PRIMARY("Tiểu học", 1, 5),
    SECONDARY("THCS", 6, 9),
    HIGH("THPT", 10, 12),
    PRIMARY_SECONDARY("Liên cấp 1–2", 1, 9),
    SECONDARY_HIGH("Liên cấp 2–3", 6, 12),
    ALL("Liên cấp 1–2–3", 1, 12);

    val grades: IntRange get() = firstGrade..lastGrade
}
