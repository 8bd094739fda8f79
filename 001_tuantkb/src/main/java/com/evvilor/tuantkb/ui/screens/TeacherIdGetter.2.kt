package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

/**
 * Maps a teacher to its id; a single stateless shared instance.
 */
private object TeacherIdGetter : (Teacher) -> String {
    override fun invoke(teacher: Teacher): String = teacher.id
}
