/*
 * Supplies a function that always returns null, whatever argument it gets.
 */
package com.evvilor.tuantkb.ui.screens

internal object FixedConstraintEditorNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
