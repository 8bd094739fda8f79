/*
 * A content-type function that returns null for every item.
 */
package com.evvilor.tuantkb.ui

internal object ScheduleClassNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
