/*
 * Turns a list position into the content type of the class stored there.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

class ItemContentTypeLookup(
    private val contentType: (SchoolClass) -> Any?,
    private val items: List<SchoolClass>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
