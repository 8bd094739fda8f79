package com.evvilor.tuantkb.ui.screens

/**
 * Một dòng trong danh sách thực thể; marker mặc định là chữ cái đầu của title, viết hoa.
 */
internal data class EntityListEntry(
    val id: String,
    val title: String,
    val configured: Boolean,
    val marker: String = title.take(1).uppercase(),
    val warning: Boolean = false,
)
