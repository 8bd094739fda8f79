/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.evvilor.tuantkb.ui

internal class ContentTypeOfIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
