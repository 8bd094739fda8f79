/*
 * Normalizes typed dates from several accepted layouts into strict dd/MM/uuuu text, and for
 * display falls back to the trimmed input when no layout parses.
 */
package com.evvilor.tuantkb.domain

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale

object VietnameseDate {
    private val locale: Locale = Locale("vi", "VN")
    private val displayFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd/MM/uuuu", locale).withResolverStyle(ResolverStyle.STRICT)
    /**
     * Tried in order; with STRICT resolving, impossible dates such as 31/2/2024 fail every
     * pattern.
     */
    private val acceptedFormatters: List<DateTimeFormatter> =
        listOf(
            DateTimeFormatter.ofPattern("d/M/uuuu", locale).withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("uuuu/M/d", locale).withResolverStyle(ResolverStyle.STRICT),
            DateTimeFormatter.ofPattern("d-M-uuuu", locale).withResolverStyle(ResolverStyle.STRICT),
        )

    fun normalizeOrNull(value: String): String? {
        val text = value.trim()
        // Blank input counts as valid and normalizes to an empty string, while unparsable text
        // yields null.
        if (text.isEmpty()) return ""

        val date = acceptedFormatters.firstNotNullOfOrNull { formatter ->
            try {
                LocalDate.parse(text, formatter)
            } catch (e: DateTimeParseException) {
                null
            }
        } ?: return null

        return date.format(displayFormatter)
    }

    /**
     * Never returns null: "5-3-2024" matches only the last layout and becomes "05/03/2024", while
     * "abc" stays "abc".
     */
    fun display(value: String): String {
        return normalizeOrNull(value) ?: value.trim()
    }
}
