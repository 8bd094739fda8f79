/*
 * Turns a per-pair content-type function into an index lookup by applying it to items[index].
 */
package com.evvilor.tuantkb.ui.screens

internal class FixedConstraintEditorContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<FixedConstraintPair>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
