/*
 * Ranks slots by their distance from a fixed source slot, with nearer slots first.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject

import java.util.Comparator

internal class RelocationDistanceComparator(
    private val project: SchoolProject,
    private val source: TimetableSlot,
) : Comparator<TimetableSlot> {
    override fun compare(a: TimetableSlot, b: TimetableSlot): Int {
        // Distance from the source slot: each teaching day counts 12, a session change 8, each period 1.
        fun score(slot: TimetableSlot): Int {
            // A day missing from teachingDays gets index -1 and is measured as if it came just
            // before the first teaching day.
            val dayDistance = kotlin.math.abs(
                project.schedule.teachingDays.indexOf(slot.dayOfWeek) -
                    project.schedule.teachingDays.indexOf(source.dayOfWeek),
            )
            // Example: a source on day index 0 at period 3 and a slot on day index 2 in another
            // session at period 1 score 24 + 8 + 2 = 34.
            return dayDistance * 12 + (if (slot.session != source.session) 8 else 0) +
                kotlin.math.abs(slot.period - source.period)
        }
        return compareValues(score(a), score(b))
    }
}
