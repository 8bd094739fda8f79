/*
 * Maps a teacher row index to a list key through the given key function.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal class TeacherItemsKey(
    private val key: (Teacher) -> Any,
    private val items: List<Teacher>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
