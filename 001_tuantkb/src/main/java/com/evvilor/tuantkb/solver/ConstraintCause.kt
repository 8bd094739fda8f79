/*
 * Describes one constraint cause by key and label, with blocked slots and optional detail.
 */
package com.evvilor.tuantkb.solver

data class ConstraintCause(
    val key: String,
    val label: String,
    val blockedSlots: Int,
    val detail: String = ""
)
