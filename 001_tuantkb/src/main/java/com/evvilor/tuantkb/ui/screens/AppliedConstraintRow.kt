/*
 * Holds one displayed row: an identifying key, a title and a subtitle.
 */
package com.evvilor.tuantkb.ui.screens

internal data class AppliedConstraintRow(
    val key: String,
    val title: String,
    val subtitle: String,
)
