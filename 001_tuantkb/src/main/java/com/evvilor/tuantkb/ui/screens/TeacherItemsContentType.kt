/*
 * Maps a teacher row index to its content type by applying the given function to that teacher.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal class TeacherItemsContentType(
    private val contentType: (Teacher) -> Any?,
    private val items: List<Teacher>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
