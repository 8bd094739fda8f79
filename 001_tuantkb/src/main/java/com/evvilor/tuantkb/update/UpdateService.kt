/*
 * Checks for, downloads and starts a newer installer over HTTP. The intended order is check, then
 * download with the manifest from an Available result, then launchInstaller with the returned
 * path. check and download share one HttpClient and the request helper, and both move their
 * blocking I/O to Dispatchers.IO. check never throws: network, status, JSON, product and version
 * problems all come back as a result value. download throws instead, on a bad status or a SHA-256
 * mismatch.
 */
package com.evvilor.tuantkb.update

import com.evvilor.tuantkb.AppVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.security.MessageDigest
import java.time.Duration

/**
 * Kiểm tra, tải và mở bộ cài bản mới. Địa chỉ manifest mặc định là AppVersion.UPDATE_MANIFEST_URL;
 * system property "tuantkb.updateManifestUrl" trỏ nó sang máy khác (ví dụ máy chủ thử trên 127.0.0.1).
 */
class UpdateService(
    private val manifestUrl: String = System.getProperty("tuantkb.updateManifestUrl") ?: AppVersion.UPDATE_MANIFEST_URL,
    private val currentVersion: String = AppVersion.NAME,
    private val downloadDirectory: Path = Path.of(System.getProperty("java.io.tmpdir"), "TuanTKB-update"),
) {
    /**
     * Shared by check and download. NORMAL follows redirects except from HTTPS to HTTP, and the 10
     * s limit covers only opening the connection.
     */
    private val client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    /**
     * Lets the manifest carry fields UpdateManifest does not declare without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Available when the manifest is for TuanTKB and newer than this build; any error is Failed. */
    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        // Every exception in this block, including a non-200 status, bad JSON and a product
        // mismatch, becomes Failed with its message, or with the exception's class name when the
        // message is null.
        runCatching {
            // The status is checked after redirects have been followed, so only the final response
            // has to be 200.
            val body = client.send(request(URI(manifestUrl)), HttpResponse.BodyHandlers.ofString())
                .also { require(it.statusCode() == 200) { "máy chủ trả về mã ${it.statusCode()}" } }
                .body()
            val manifest = json.decodeFromString<UpdateManifest>(body)
            // The comparison ignores case, so "tuantkb" passes as well. Any other product fails
            // the whole check instead of reporting UpToDate.
            require(manifest.product.equals("TuanTKB", ignoreCase = true)) { "gói cập nhật không dành cho TuanTKB" }
            // An equal or older manifest version gives UpToDate. For example, manifest "1.10"
            // against build "1.9" compares 10 with 9 in the second position and gives Available.
            if (compareVersions(manifest.version, currentVersion) > 0) UpdateCheckResult.Available(manifest) else UpdateCheckResult.UpToDate
        }.getOrElse { UpdateCheckResult.Failed("Không kiểm tra được bản cập nhật: ${it.message ?: it.javaClass.simpleName}") }
    }

    /** Downloads the installer next to the other updates and refuses it when its SHA-256 differs. */
    suspend fun download(manifest: UpdateManifest): Path = withContext(Dispatchers.IO) {
        Files.createDirectories(downloadDirectory)
        // Only the last name component of manifest.fileName is kept, so "a/b/setup.exe" or
        // "../setup.exe" both land as setup.exe directly inside downloadDirectory.
        val target = downloadDirectory.resolve(Path.of(manifest.fileName).fileName.toString())
        // A relative downloadUrl is resolved against the manifest's own URL, and an absolute one
        // is used as is. The body streams straight to target and truncates any earlier file with
        // the same name.
        val response = client.send(request(URI(manifestUrl).resolve(manifest.downloadUrl)), HttpResponse.BodyHandlers.ofFile(target, CREATE, TRUNCATE_EXISTING, WRITE))
        check(response.statusCode() == 200) { "máy chủ trả về mã ${response.statusCode()}" }
        // The file is hashed in 64 KiB chunks so the installer is never held in memory. Each byte
        // becomes two lowercase hex digits, which gives 64 characters.
        val digest = Files.newInputStream(target).use { input ->
            MessageDigest.getInstance("SHA-256").apply {
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    update(buffer, 0, read)
                }
            }.digest().joinToString("") { "%02x".format(it) }
        }
        // Surrounding whitespace in the manifest value is ignored, and so is letter case, so an
        // uppercase hex digest also matches.
        if (!digest.equals(manifest.sha256.trim(), ignoreCase = true)) {
            // The mismatching file is removed before the error, so no unverified installer stays
            // in downloadDirectory under the expected name.
            Files.deleteIfExists(target)
            error("mã SHA-256 của bộ cài không khớp, đã xóa file tải về")
        }
        target
    }

    /** Starts the installer as its own process; the app keeps running until the installer asks to close it. */
    fun launchInstaller(path: Path) {
        // cmd's start treats its first quoted argument as a window title, so the empty string
        // fills that place and the installer path is taken as the program.
        val command = if (System.getProperty("os.name").contains("win", ignoreCase = true)) {
            listOf("cmd", "/c", "start", "", path.toString())
        } else {
            // On other systems the file is marked executable and then run directly.
            path.toFile().setExecutable(true)
            listOf(path.toString())
        }
        // The installer runs from its own folder and shares this process's standard streams.
        // start() returns at once without waiting for the installer.
        ProcessBuilder(command).directory(path.parent.toFile()).inheritIO().start()
    }

    /**
     * This 30 s timeout covers each whole request, separately from the client's 10 s connect
     * timeout.
     */
    private fun request(uri: URI) = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build()

    /**
     * Positive when left is newer. Parts are split on dots, and any non-numeric part counts as 0,
     * as does any missing trailing part. So "1.2" equals "1.2.0", and "1.2-beta" reads as 1.0. The
     * first unequal position decides.
     */
    private fun compareVersions(left: String, right: String): Int {
        val a = left.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val b = right.trim().split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(a.size, b.size)).map { compareValues(a.getOrElse(it) { 0 }, b.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }
}
