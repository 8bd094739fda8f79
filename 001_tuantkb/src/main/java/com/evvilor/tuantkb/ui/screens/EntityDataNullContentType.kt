/*
 * Content-type function that ignores its item and returns null for every item.
 */
package com.evvilor.tuantkb.ui.screens

object EntityDataNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
