package com.evvilor.tuantkb.ui.screens

class EntityDataItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Turns a per-item content type into the per-index form the lazy list expects.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
