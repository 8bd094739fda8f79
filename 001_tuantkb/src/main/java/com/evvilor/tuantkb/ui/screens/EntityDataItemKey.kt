package com.evvilor.tuantkb.ui.screens

class EntityDataItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The lazy list requires these keys to be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
