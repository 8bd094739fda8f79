/*
 * Runs the update checker and downloader against a local HTTP server that serves two manifests and
 * one installer file. The good manifest carries the real SHA-256 of the installer bytes and the
 * bad one carries a different digest, so the same download path can be shown to both succeed and
 * refuse. A new server is started on a free port when each test instance is built and is stopped
 * after every test.
 */
package com.evvilor.tuantkb.update

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

class UpdateServiceTest {
    @TempDir
    lateinit var dir: Path
    private val installer = "#!/bin/sh\necho installed\n".toByteArray()
    /**
     * Lowercase hex of the installer's SHA-256, in the form the manifest's sha256 field is
     * expected to hold.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(installer).joinToString("") { "%02x".format(it) }
    /**
     * Binding to port 0 lets the OS choose a free port; base then reads the real port from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: () -> ByteArray) = createContext(path) { exchange ->
            val bytes = body()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        serve("/update.json") { manifest("1.0.1", sha).toByteArray() }
        serve("/bad.json") { manifest("1.0.1", "0".repeat(64)).toByteArray() }
        serve("/files/setup.sh") { installer }
        start()
    }
    /**
     * `base` must come after `server`, because property initialisers run in order and the port is
     * only known once the server exists.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * downloadUrl is relative, and the download test only passes if the installer served at
     * /files/setup.sh is the file that is fetched.
     */
    private fun manifest(version: String, sha256: String) =
        """{"product":"TuanTKB","version":"$version","downloadUrl":"files/setup.sh","fileName":"setup.sh","sha256":"$sha256","notes":["n"]}"""

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `check finds a newer version, the same one is up to date, and a dead server fails`() = runBlocking {
        val available = UpdateService("$base/update.json", "1.0.0", dir).check()
        assertEquals("1.0.1", (available as UpdateCheckResult.Available).manifest.version)
        assertEquals(UpdateCheckResult.UpToDate, UpdateService("$base/update.json", "1.0.1", dir).check())
        // An installed 1.2.0 against a manifest of 1.0.1 also counts as up to date, so an older
        // release is never offered.
        assertEquals(UpdateCheckResult.UpToDate, UpdateService("$base/update.json", "1.2.0", dir).check())
        // The socket is closed as soon as its port is read, so nothing listens there and check()
        // must return Failed instead of throwing.
        val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(UpdateService("http://127.0.0.1:$dead/update.json", "1.0.0", dir).check() is UpdateCheckResult.Failed)
    }

    @Test
    fun `download replaces an older larger file, keeps the right sha256 and refuses a wrong one`() = runBlocking {
        val good = (UpdateService("$base/update.json", "1.0.0", dir).check() as UpdateCheckResult.Available).manifest
        // A 2000-byte file already sits under the target name, so the download must overwrite it
        // fully; byte equality at 122 rules out leftover bytes.
        Files.write(dir.resolve("setup.sh"), ByteArray(2000) { 'x'.code.toByte() })
        val path = UpdateService("$base/update.json", "1.0.0", dir).download(good)
        assertTrue(Files.readAllBytes(path).contentEquals(installer))
        val bad = (UpdateService("$base/bad.json", "1.0.0", dir).check() as UpdateCheckResult.Available).manifest
        // The good file is deleted first, so the later exists check shows that a digest mismatch
        // leaves no file behind.
        Files.delete(path)
        // assertThrows takes a plain lambda, so the suspend download needs its own runBlocking
        // inside it.
        assertThrows<IllegalStateException> { runBlocking { UpdateService("$base/bad.json", "1.0.0", dir).download(bad) } }
        assertFalse(Files.exists(path))
    }
}
