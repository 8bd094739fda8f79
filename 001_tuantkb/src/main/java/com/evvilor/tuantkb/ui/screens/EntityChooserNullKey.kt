package com.evvilor.tuantkb.ui.screens

/** Key selector mặc định, luôn trả về null. */
internal object EntityChooserNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument; the single shared instance always yields null.
     */
    override fun invoke(it: Any?): Any? = null
}
