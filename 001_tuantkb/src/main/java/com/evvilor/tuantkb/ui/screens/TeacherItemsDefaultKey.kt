/*
 * Key function that ignores its argument and always returns null.
 */
package com.evvilor.tuantkb.ui.screens

internal object TeacherItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
