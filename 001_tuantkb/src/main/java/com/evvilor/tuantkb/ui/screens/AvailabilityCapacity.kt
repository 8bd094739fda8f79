package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Session

/**
 * Số tiết cần xếp so với số ô còn khả dụng sau khi trừ các ô bận
 * ([linkedUnavailable] và [selectedUnavailable]).
 */
internal data class AvailabilityCapacity(
    val requiredPeriods: Int,
    val totalSlots: Int,
    val linkedUnavailable: Set<Triple<Int, Session, Int>> = emptySet(),
    val selectedUnavailable: Set<Triple<Int, Session, Int>> = emptySet(),
) {
    /**
     * The set union counts a slot present in both sets only once.
     */
    val effectiveUnavailable: Set<Triple<Int, Session, Int>> get() = linkedUnavailable + selectedUnavailable
    /**
     * Example: 30 slots, 4 linked and 3 selected sharing 1 leave 24; requiring 26 gives exceededBy
     * 2.
     */
    val availableSlots: Int get() = (totalSlots - effectiveUnavailable.size).coerceAtLeast(0)
    val remainingUnavailable: Int get() = (availableSlots - requiredPeriods).coerceAtLeast(0)
    val exceededBy: Int get() = (requiredPeriods - availableSlots).coerceAtLeast(0)
    val isExceeded: Boolean get() = exceededBy > 0
}
