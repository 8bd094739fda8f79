/*
 * Draws one row of the subject session table for a lazy list index. It shows the subject's edited
 * state or a default, and wires the row's three checkboxes to handlers that write back into the
 * shared edits map.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Subject

internal class SubjectSessionItemContent(
    private val items: List<Subject>,
    private val project: SchoolProject,
    private val editsState: MutableState<Map<String, SubjectSessionGridState>>,
    private val classIdState: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val subject = items[index]
        // A subject with no edit yet gets a fresh state built from true, the schedule's afternoon
        // flag and false.
        val state = editsState.value[subject.id]
            ?: SubjectSessionGridState(true, project.schedule.hasAfternoonSession, false)
        // The row is enabled only when an assignment links this subject to the currently selected
        // class.
        val assignment = project.assignments.firstOrNull {
            it.subjectId == subject.id && it.classId == classIdState.value
        }
        SessionTableRow(
            rowNumber = index + 1,
            subject = subject,
            state = state,
            enabled = assignment != null,
            hasAfternoonSession = project.schedule.hasAfternoonSession,
            onMorningChange = remember(state, editsState, subject) { MorningToggleHandler(state, subject, editsState) },
            onAfternoonChange = remember(state, editsState, subject) { AfternoonToggleHandler(state, subject, editsState) },
            onFullDayChange = remember(editsState, subject, state) { FullDayToggleHandler(subject, state, editsState) }
        )
    }
}
