/*
 * Exposes the application version read lazily from a classpath resource and a constant for the
 * update manifest location. A missing resource or a value that is not three dot-separated digit
 * groups throws on first access.
 */
package com.evvilor.tuantkb

object AppVersion {
    val NAME: String by lazy {
        AppVersion::class.java
            .getResourceAsStream("/tuantkb-build-version.txt")
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText().trim() }
            ?.also { require(Regex("""\d+\.\d+\.\d+""").matches(it)) }
            ?: error("Không tìm thấy version resource do Gradle tạo.")
    }
    const val UPDATE_MANIFEST_URL = "https://downloads.example/app/update.json"
}
