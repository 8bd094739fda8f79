package com.evvilor.tuantkb.ui.screens

// Content type of every list item: none.
private object EntityDataManagerItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
