package com.evvilor.tuantkb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.domain.SchoolClass

/**
 * Row content for a lazy list of classes, indexed by position in items; stepping moves through
 * classes.
 */
internal class ScheduleClassItemContent(
    private val items: List<SchoolClass>,
    private val unplacedByClass: Map<String, Int>,
    private val selectedClassId: String?,
    private val onClassSelected: (SchoolClass) -> Unit,
    private val classes: List<SchoolClass>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val schoolClass = items[index]
        // Classes missing from the map count as zero unplaced, so they get no subtitle and no
        // warning flag.
        val unplaced = unplacedByClass[schoolClass.id] ?: 0
        // Keyed on callback and class so the click lambda is rebuilt only when either changes.
        val onClick = remember(onClassSelected, schoolClass) {
            { onClassSelected(schoolClass) }
        }
        // Moves the selection to the class at the given offset from this one.
        val onStep = remember(classes, schoolClass, onClassSelected) {
            { offset: Int ->
                val target = classes.getOrNull(classes.indexOf(schoolClass) + offset)
                // Stepping past either end of classes gives null and leaves the selection
                // unchanged.
                if (target != null) onClassSelected(target)
            }
        }
        ScheduleEntityRow(
            schoolClass.code,
            if (unplaced > 0) "$unplaced tiết chưa xếp" else null,
            schoolClass.id == selectedClassId,
            unplaced > 0,
            onClick,
            onStep,
        )
    }
}
