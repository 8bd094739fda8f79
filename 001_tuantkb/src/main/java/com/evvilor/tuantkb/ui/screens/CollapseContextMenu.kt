/*
 * Function object that closes a context menu by writing false into its shared expanded state.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

internal class CollapseContextMenu(private val contextMenuExpanded: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke(): Unit {
        contextMenuExpanded.value = false
    }
}
