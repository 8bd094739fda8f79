/*
 * Returns null as the content type for any item passed in.
 */
package com.evvilor.tuantkb.ui

internal object ScheduleTeacherNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
