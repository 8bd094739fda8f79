package com.evvilor.tuantkb.ui.screens

// Default lookup for lazy list items: yields null for every item.
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Nothing? is a subtype of every nullable type, so this fits any nullable key function.
     */
    override fun invoke(item: Any?): Nothing? = null
}
