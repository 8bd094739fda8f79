package com.evvilor.tuantkb.ui.screens

/** Default content type: every item gets none. */
val NullContentType: (Any?) -> Nothing? = { null }
