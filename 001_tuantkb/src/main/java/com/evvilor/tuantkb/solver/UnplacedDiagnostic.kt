/*
 * Immutable record of one assignment's identifying codes, its remaining periods against total
 * slots, and lists of constraint causes and relaxation suggestions.
 */
package com.evvilor.tuantkb.solver

data class UnplacedDiagnostic(
    val assignmentId: String,
    val subjectCode: String,
    val classCode: String,
    val teacherNames: String,
    val remainingPeriods: Int,
    val totalSlots: Int,
    val causes: List<ConstraintCause>,
    val suggestions: List<RelaxationSuggestion>,
)
