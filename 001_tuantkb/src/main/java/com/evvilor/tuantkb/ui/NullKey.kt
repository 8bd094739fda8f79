/*
 * Key function that ignores its argument and always returns null.
 */
package com.evvilor.tuantkb.ui

internal object NullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
