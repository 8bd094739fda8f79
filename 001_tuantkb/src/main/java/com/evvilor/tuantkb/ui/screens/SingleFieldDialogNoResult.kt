/*
 * Function object that returns null for every input string.
 */
package com.evvilor.tuantkb.ui.screens

internal object SingleFieldDialogNoResult : (String) -> String? {
    override fun invoke(it: String): String? {
        return null
    }
}
