/*
 * Packs a subject's selection and delete-id update into one no-argument callback.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Subject

internal class SubjectDeleteAction(
    private val onSelected: (String) -> Unit,
    private val item: Subject,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs onSelected first, then setDeleteId, both with this subject's id.
     */
    override fun invoke() {
        onSelected(item.id)
        setDeleteId(deleteId, item.id)
    }
}
