package com.evvilor.tuantkb.solver

/** Một gợi ý nới ràng buộc để xếp thêm tiết. */
data class RelaxationSuggestion(val priority: Int, val title: String, val detail: String)
