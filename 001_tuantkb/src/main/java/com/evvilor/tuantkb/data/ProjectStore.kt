/*
 * Persists SchoolProject values as pretty-printed JSON under one app directory, using three
 * subfolders that are created when the store is constructed. Writes normalize teacher short names
 * and call touch before encoding. Reads decode leniently, upgrade older schema versions, normalize
 * again, and return null rather than throwing when decoding fails. Backups are ZIPs holding the
 * project JSON plus a metadata text. Timetable snapshots are plain project files whose names carry
 * a timestamp and placed-versus-total counts. After each backup or snapshot, its folder is pruned
 * to the 30 newest files by name.
 */
package com.evvilor.tuantkb.data

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.SchoolType
import com.evvilor.tuantkb.domain.withTeacherShortNames
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.extension
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persistence layer: autosave + timetable history + export portable ZIP backups. */
class ProjectStore(appDirectory: java.nio.file.Path = defaultAppDirectory()) {
    /**
     * ignoreUnknownKeys lets files with fields this model lacks still decode, and encodeDefaults
     * writes default-valued fields so saved files are complete.
     */
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val projectsDirectory: java.nio.file.Path = appDirectory.resolve("projects")
    val backupDirectory: java.nio.file.Path = appDirectory.resolve("backups")
    val timetableHistoryDirectory: java.nio.file.Path = appDirectory.resolve("timetable-history")
    val autosaveFile: java.nio.file.Path = projectsDirectory.resolve("autosave.tkbproj")

    /**
     * The folders must exist before any save or prune, because Files.list in the pruning methods
     * throws on a missing directory.
     */
    init {
        Files.createDirectories(projectsDirectory)
        Files.createDirectories(backupDirectory)
        Files.createDirectories(timetableHistoryDirectory)
    }

    fun loadAutosave(): SchoolProject? = loadProject(autosaveFile)

    fun saveAutosave(project: SchoolProject) {
        saveProject(project, autosaveFile)
    }

    fun saveProject(project: SchoolProject, destination: java.nio.file.Path) {
        destination.parent?.let { Files.createDirectories(it) }
        // Writing to a sibling ".tmp" file and then moving it over the destination means an
        // interrupted write leaves the previous file intact.
        val temp = destination.resolveSibling(destination.fileName.toString() + ".tmp")
        temp.writeText(json.encodeToString(project.withTeacherShortNames().touch()))
        try {
            // If the atomic move throws, the fallback still replaces the destination, but not
            // atomically.
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun loadProject(source: java.nio.file.Path): SchoolProject? {
        // A missing file yields null, and runCatching also turns read or decode errors into null,
        // so callers cannot tell these cases apart.
        if (!Files.exists(source)) return null
        return runCatching { upgradeSchema(json.decodeFromString<SchoolProject>(source.readText())).withTeacherShortNames() }
            .getOrNull()
    }

    fun createAutomaticBackup(project: SchoolProject, reason: String): java.nio.file.Path {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss"))
        // For example, "Before Generate!" lowercases, turns each run of disallowed characters into
        // "-" to give "before-generate-", then trims to "before-generate". A reason made only of
        // disallowed characters becomes "auto".
        val safeReason = reason.lowercase()
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')
            .ifBlank { "auto" }
        val target = backupDirectory.resolve("TuanTKB_${timestamp}_$safeReason.tuantkb-backup.zip")
        exportBackup(project, target, reason)
        pruneBackups(keep = 30)
        return target
    }

    fun saveTimetableSnapshot(project: SchoolProject): TimetableHistoryEntry {
        val now = LocalDateTime.now()
        // Milliseconds are included, unlike in backup names, so snapshots taken within the same
        // second still get different names.
        val timestamp = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSS"))
        val total = project.assignments.sumOf { it.periodsPerWeek }
        val placedCount = project.placements.size
        // For example, 120 placements against assignments totalling 150 weekly periods gives
        // "TKB_<timestamp>_120of150.tkbproj".
        val target = timetableHistoryDirectory.resolve("TKB_${timestamp}_${placedCount}of$total.tkbproj")
        saveProject(project, target)
        pruneTimetableHistory(keep = 30)
        return TimetableHistoryEntry(target, now, project.id, placedCount, total)
    }

    /**
     * Every matching file is fully parsed to fill its entry. A file that fails to parse still
     * appears, with an empty id and zero counts. Any I/O error makes the whole result an empty
     * list.
     */
    fun listTimetableSnapshots(projectId: String? = null): List<TimetableHistoryEntry> = runCatching {
        Files.list(timetableHistoryDirectory).use { stream ->
            stream.filter { Files.isRegularFile(it) && it.extension.equals("tkbproj", ignoreCase = true) }
                .map { path ->
                    val parsed = loadProject(path)
                    TimetableHistoryEntry(
                        path,
                        Files.getLastModifiedTime(path).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(),
                        parsed?.id.orEmpty(),
                        parsed?.placements?.size ?: 0,
                        parsed?.assignments?.sumOf { it.periodsPerWeek } ?: 0
                    )
                }
                .filter { projectId == null || it.projectId == projectId }
                .sorted(compareByDescending { it.savedAt })
                .toList()
        }
    }.getOrDefault(emptyList())

    fun loadTimetableSnapshot(entry: TimetableHistoryEntry): SchoolProject? =
        loadProject(entry.file)

    fun exportBackup(project: SchoolProject, destination: java.nio.file.Path, reason: String = "manual") {
        destination.parent?.let { Files.createDirectories(it) }
        val normalized = project.withTeacherShortNames()
        // The archive holds project.tkbproj, which restoreBackup reads, and metadata.txt as
        // key=value lines.
        ZipOutputStream(Files.newOutputStream(destination)).use { zip ->
            zip.putNextEntry(ZipEntry("project.tkbproj"))
            zip.write(json.encodeToString(normalized.touch()).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("metadata.txt"))
            zip.write(
                buildString {
                    appendLine("TuanTKB backup")
                    appendLine("created=${LocalDateTime.now()}")
                    appendLine("reason=$reason")
                    appendLine("schemaVersion=${normalized.schemaVersion}")
                    appendLine("projectId=${normalized.id}")
                    appendLine("school=${normalized.school.name}")
                }.toByteArray(Charsets.UTF_8)
            )
            zip.closeEntry()
        }
    }

    fun restoreBackup(source: java.nio.file.Path): SchoolProject? {
        // Files with the tkbproj extension load directly, and any other file is read as a ZIP.
        if (source.extension.equals("tkbproj", ignoreCase = true)) return loadProject(source)
        return runCatching {
            ZipInputStream(Files.newInputStream(source)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Entries are scanned in order, and the first non-directory entry named
                    // exactly project.tkbproj wins. Returning from inside use still closes the
                    // stream.
                    if (!entry.isDirectory && entry.name == "project.tkbproj") {
                        val text = zip.readBytes().toString(Charsets.UTF_8)
                        return upgradeSchema(json.decodeFromString<SchoolProject>(text)).withTeacherShortNames()
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
            // Reached when the archive has no such entry.
            null
        }.getOrNull()
    }

    /**
     * Both upgrade branches end at version 10, and versions 10 and above pass through unchanged.
     */
    private fun upgradeSchema(project: SchoolProject): SchoolProject {
        if (project.schemaVersion < 9) {
            val grades = project.classes.map { it.grade }
            // For a project below version 9, the first SchoolType in enum order whose grades
            // contain every class grade is chosen. With no classes or no match, the stored type is
            // kept.
            val inferred = SchoolType.entries.firstOrNull { type ->
                grades.isNotEmpty() && grades.all { it in type.grades }
            } ?: project.school.schoolType
            return project.copy(schemaVersion = 10, school = project.school.copy(schoolType = inferred))
        }
        if (project.schemaVersion < 10) return project.copy(schemaVersion = 10)
        return project
    }

    /**
     * Reverse natural order on paths puts timestamped names newest first, and everything after the
     * first keep entries is deleted. Every regular file in the folder takes part in this ordering.
     */
    private fun pruneBackups(keep: Int) {
        Files.list(backupDirectory).use { stream ->
            stream.filter { Files.isRegularFile(it) }
                .sorted(Comparator.reverseOrder())
                .skip(keep.toLong())
                .forEach { Files.deleteIfExists(it) }
        }
    }

    /**
     * Snapshot names start with the same prefix followed by a timestamp, so name order matches
     * save order.
     */
    private fun pruneTimetableHistory(keep: Int) {
        Files.list(timetableHistoryDirectory).use { stream ->
            stream.filter { Files.isRegularFile(it) }
                .sorted(Comparator.reverseOrder())
                .skip(keep.toLong())
                .forEach { Files.deleteIfExists(it) }
        }
    }

    companion object {
        fun defaultAppDirectory(): java.nio.file.Path {
            val appData = System.getenv("APPDATA")
            // APPDATA is used when it is set and not blank; otherwise the store falls back to a
            // hidden folder in the user's home.
            return if (!appData.isNullOrBlank()) Path.of(appData, "TuanTKB")
            else Path.of(System.getProperty("user.home"), ".tuantkb")
        }
    }
}
