/*
 * Key function that maps any item, including null, to a null key.
 */
package com.evvilor.tuantkb.ui.screens

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
