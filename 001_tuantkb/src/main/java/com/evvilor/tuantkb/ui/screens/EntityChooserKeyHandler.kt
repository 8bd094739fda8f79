/*
 * Handles arrow keys for a chooser. Down steps one entry forward and Up steps one entry back. Both
 * go through moveEntity, using the ids, the current selection and the callback fixed at
 * construction. The handler returns what moveEntity returns.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Xử lý phím mũi tên lên/xuống để chọn item trong EntityChooser. */
internal class EntityChooserKeyHandler(
    private val keyboardIds: List<String>,
    private val selectedId: String?,
    private val onSelected: (String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key releases and Ctrl-modified presses return false as unhandled, so they are left for
        // other handlers.
        return if (event.type == KeyEventType.KeyDown && !event.isCtrlPressed) {
            when (event.key) {
                Key.DirectionDown -> moveEntity(keyboardIds, selectedId, onSelected, 1)
                Key.DirectionUp -> moveEntity(keyboardIds, selectedId, onSelected, -1)
                else -> false
            }
        } else {
            false
        }
    }
}
