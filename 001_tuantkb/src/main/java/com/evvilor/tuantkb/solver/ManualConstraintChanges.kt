/*
 * Collects the constraint relaxations and rule overrides a manual change would bring in, as
 * string-keyed sets and maps, along with messages describing them.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectSessionRule

data class ManualConstraintChanges(

    val removedTeacherUnavailableSlotIds: Set<String> = emptySet(),

    val removedClassUnavailableSlotIds: Set<String> = emptySet(),

    val assignmentMaxPeriodsPerSession: Map<String, Int> = emptyMap(),

    val subjectClassRules: Map<Pair<String, String>, SubjectClassRule> = emptyMap(),

    val subjectSessionRules: Map<String, SubjectSessionRule> = emptyMap(),

    val messages: List<String> = emptyList()
) {

    /**
     * True only when every set and map is empty; messages are not checked, so a value that holds
     * only messages still counts as empty.
     */
    val isEmpty: Boolean
        get() =
            removedTeacherUnavailableSlotIds.isEmpty() &&
                    removedClassUnavailableSlotIds.isEmpty() &&
                    assignmentMaxPeriodsPerSession.isEmpty() &&
                    subjectClassRules.isEmpty() &&
                    subjectSessionRules.isEmpty()
}
