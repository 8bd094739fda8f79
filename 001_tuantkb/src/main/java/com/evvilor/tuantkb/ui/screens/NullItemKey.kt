/*
 * A shared function that ignores its argument and always returns null.
 */
package com.evvilor.tuantkb.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
