/*
 * A save callback that ignores both values and always returns null.
 */
package com.evvilor.tuantkb.ui.screens

internal object TwoFieldDialogNoOpSave : Function2<String, String, String?> {
    override fun invoke(first: String, second: String): String? = null
}
