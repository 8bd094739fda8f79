/*
 * Derives the short names shown on timetables for teachers, and builds keys for comparing teacher
 * names. ensureTeacherShortNames fills in blank short names and keeps them unique under
 * teacherExactKey. withTeacherShortNames applies this to a whole project and raises its schema
 * version to at least 2.
 */
package com.evvilor.tuantkb.domain

import java.text.Normalizer
import java.util.Locale

/**
 * Falls back to the trimmed code when the short name is blank.
 */
val Teacher.timetableName: String
    get() = shortName.trim().ifBlank { code.trim() }

fun isSyntheticTeacherCode(value: String): Boolean {
    return value.trim().matches(Regex("^GV\\d+$", RegexOption.IGNORE_CASE))
}

fun suggestedTeacherShortName(fullName: String): String {
    return fullName
        .trim()
        .split(Regex("\\s+"))
        .lastOrNull()
        ?.trim()
        .orEmpty()
}

fun teacherExactKey(value: String): String {
    // Case, whitespace, dots, underscores and hyphens are ignored, so "Lan T." and "lan-t" both
    // give "lant".
    return java.text.Normalizer.normalize(value.trim(), java.text.Normalizer.Form.NFC)
        .lowercase(Locale.ROOT)
        .replace(Regex("[\\s._-]+"), "")
}

fun teacherReferenceKey(value: String): String {
    // NFD splits accented letters so their marks can be stripped; "đ" does not decompose, so it is
    // replaced first.
    return Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
        .replace("đ", "d", ignoreCase = true)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), "")
}

fun ensureTeacherShortNames(teachers: List<Teacher>): List<Teacher> {
    val usedKeys = mutableSetOf<String>()
    return teachers.map { teacher ->
        val explicitShortName = teacher.shortName.trim()
        val suggested = when {
            explicitShortName.isNotBlank() -> explicitShortName
            // Codes matching GV plus digits, such as "GV12", are skipped here; any other code is
            // used as it stands.
            !isSyntheticTeacherCode(teacher.code) -> teacher.code.trim()
            else -> teacher.fullName
                .trim()
                .split(Regex("\\s+"))
                .lastOrNull()
                ?.takeIf { token -> token.any(Char::isLetter) }
                .orEmpty()
                .ifBlank { teacher.code.trim() }
        }
        val base = suggested.ifBlank { "GV" }
        var candidate = base
        var suffix = 2
        // Set.add returns false for a key already taken, so a second "Lan" becomes "Lan2" and a
        // third "Lan3". Earlier teachers in the list keep their names.
        while (!usedKeys.add(teacherExactKey(candidate))) {
            candidate = "$base$suffix"
            suffix += 1
        }
        teacher.copy(shortName = candidate)
    }
}

fun SchoolProject.withTeacherShortNames(): SchoolProject {
    return copy(
        schemaVersion = maxOf(schemaVersion, 2),
        teachers = ensureTeacherShortNames(teachers),
    )
}
