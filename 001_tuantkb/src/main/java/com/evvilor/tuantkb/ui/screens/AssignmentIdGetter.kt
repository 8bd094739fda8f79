package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.TeachingAssignment

/**
 * Function object that returns an assignment's id, narrowing the declared nullable result to a
 * non-null String.
 */
internal object AssignmentIdGetter : Function1<TeachingAssignment, String?> {
    override fun invoke(it: TeachingAssignment): String {
        return it.id
    }
}
