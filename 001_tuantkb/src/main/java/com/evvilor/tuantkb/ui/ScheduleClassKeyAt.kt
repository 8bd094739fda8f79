/*
 * Turns a per-class key function into a lookup by position in items; out-of-range indexes throw.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.SchoolClass

internal class ScheduleClassKeyAt(
    private val key: (SchoolClass) -> Any,
    private val items: List<SchoolClass>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
