/*
 * Holds one relief suggestion: causeKey selects how applyConstraintReliefOption changes the
 * project, and targetId names the teacher, group or slot involved.
 */
package com.evvilor.tuantkb

data class BottleneckReliefOption(
    val id: String,
    val title: String,
    val detail: String,
    val impact: BottleneckImpact,
    val assignmentId: String? = null,
    val causeKey: String,
    val targetId: String? = null,
    val canAutoApply: Boolean = true,
) {
    val actionLabel: String
        get() = if (canAutoApply) "Thực hiện và xếp tiếp" else "Cần chỉnh thủ công"
}
