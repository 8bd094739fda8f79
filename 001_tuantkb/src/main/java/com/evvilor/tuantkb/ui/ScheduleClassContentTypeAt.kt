/*
 * Turns a per-class content-type function into a lookup by position in items.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.SchoolClass

internal class ScheduleClassContentTypeAt(
    private val contentType: (SchoolClass) -> Any,
    private val items: List<SchoolClass>,
) : (Int) -> Any {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
