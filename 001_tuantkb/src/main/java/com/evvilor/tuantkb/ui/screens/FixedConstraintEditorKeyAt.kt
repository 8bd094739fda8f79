/*
 * Applies a per-pair key function to items[index] so keys can be looked up by position.
 */
package com.evvilor.tuantkb.ui.screens

internal class FixedConstraintEditorKeyAt(
    private val key: (Any) -> Any,
    private val items: List<FixedConstraintPair>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
