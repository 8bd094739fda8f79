/*
 * Session choices, each pairing a Vietnamese display label with an ASCII file-name suffix.
 */
package com.evvilor.tuantkb.domain

enum class TimetableSessionScope(
    val label: String,
    val fileSuffix: String,
) {
    MORNING("Buổi sáng", "buoi_sang"),
    AFTERNOON("Buổi chiều", "buoi_chieu"),
    BOTH("Cả sáng và chiều", "sang_chieu"),
}
