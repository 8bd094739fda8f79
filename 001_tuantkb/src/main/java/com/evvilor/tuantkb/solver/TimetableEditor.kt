package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.Session

/**
 * Any session other than MORNING is labelled as afternoon.
 */
fun slotLabel(slot: TimetableSlot): String =
    "Thứ ${slot.dayOfWeek}, tiết ${slot.period}, ${if (slot.session == Session.MORNING) "buổi sáng" else "buổi chiều"}"
