/*
 * Ranks how strongly a relief option changes the project, each with a display label and an order
 * from 0 to 4.
 */
package com.evvilor.tuantkb

enum class BottleneckImpact(val label: String, val order: Int) {
    VERY_LOW("Rất thấp", 0),
    LOW("Thấp", 1),
    MEDIUM("Trung bình", 2),
    HIGH("Cao", 3),
    MANUAL("Cần xác nhận", 4),
}
