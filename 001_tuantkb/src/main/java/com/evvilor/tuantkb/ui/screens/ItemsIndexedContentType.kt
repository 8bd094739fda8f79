/*
 * Gives a content type for each subject row index, and every row gets null.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

internal class ItemsIndexedContentType(
    private val items: List<Subject>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
