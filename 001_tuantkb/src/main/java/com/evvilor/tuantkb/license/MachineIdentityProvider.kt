/*
 * Derives a license code for the current machine by hashing a platform identifier into a short
 * grouped hex string. On Windows it tries the registry MachineGuid, then disk serials from
 * PowerShell or wmic, and otherwise falls back to user and OS properties; every identifier found
 * is hashed into an ordered set of compatible codes with the primary code first. On other systems
 * it reads a machine-id file or uses the same fallback. Every external command goes through
 * runCommand, which turns timeouts, nonzero exits and exceptions into null.
 */
package com.evvilor.tuantkb.license

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object MachineIdentityProvider {
    fun current(): MachineIdentity {
        val osName = System.getProperty("os.name", "").lowercase()
        if (osName.contains("win")) {
            val machineGuid = windowsMachineGuid()
            val diskSerials = windowsDiskSerials()
            // Precedence decides the primary code: a GUID wins over disks, and the first sorted
            // disk serial wins over the fallback.
            val primaryRaw = when {
                machineGuid != null -> "MACHINE:$machineGuid"
                diskSerials.firstOrNull() != null -> "DISK:${diskSerials.first()}"
                else -> fallbackRaw()
            }
            // The primary code is added first, so it stays first in the ordered set.
            val compatible = buildSet {
                add(codeFor(primaryRaw))
                machineGuid?.let { add(codeFor("MACHINE:$it")) }
                diskSerials.forEach { add(codeFor("DISK:$it")) }
            }
            return MachineIdentity(
                code = compatible.first(),
                source = when {
                    machineGuid != null -> "Thiết bị"
                    diskSerials.isNotEmpty() -> "Ổ cứng"
                    else -> "Dự phòng"
                },
                compatibleCodes = compatible
            )
        }

        // Takes the trimmed, non-blank contents of the first readable file in this order.
        val linuxId = readFirstExisting(
            Path.of("/etc/machine-id"),
            Path.of("/var/lib/dbus/machine-id")
        )
        val raw = linuxId?.let { "MACHINE:$it" } ?: fallbackRaw()
        val code = codeFor(raw)
        // Off Windows, only one code is accepted.
        return MachineIdentity(code, if (linuxId != null) "Thiết bị" else "Dự phòng", setOf(code))
    }

    private fun windowsDiskSerials(): List<String> {
        // Serials are normalized, deduplicated and sorted, so the first serial stays the same from
        // run to run whatever order the drives are listed in.
        val powerShDisks = runCommand(
            listOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-Command",
                "(Get-CimInstance Win32_DiskDrive | Where-Object { \$_.SerialNumber } | Select-Object -ExpandProperty SerialNumber)"
            )
        ).orEmpty().lineSequence()
            .mapNotNull { it.normalize() }
            .distinct()
            .sorted()
            .toList()
        if (powerShDisks.isNotEmpty()) return powerShDisks

        // With no '=' the whole line is kept, so "SerialNumber=ab 12" gives "AB12".
        return runCommand(
            listOf("wmic.exe", "diskdrive", "get", "serialnumber", "/value")
        ).orEmpty().lineSequence()
            .mapNotNull { line -> line.substringAfter('=', line).normalize() }
            .distinct()
            .sorted()
            .toList()
    }

    private fun windowsMachineGuid(): String? {
        val regOutput = runCommand(
            listOf(
                "reg.exe",
                "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                "/v",
                "MachineGuid"
            )
        )
        // Keeps the text after REG_SZ on the MachineGuid line; normalize strips the spaces and
        // keeps the GUID's hyphens.
        val regLine = regOutput
            ?.lineSequence()
            ?.firstOrNull { it.contains("MachineGuid", ignoreCase = true) }
            ?.substringAfter("REG_SZ")
            ?.normalize()
        regLine?.let { return it }

        val psOutput = runCommand(
            listOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-Command",
                "[Microsoft.Win32.Registry]::LocalMachine.OpenSubKey('SOFTWARE\\Microsoft\\Cryptography').GetValue('MachineGuid')"
            )
        )
        return psOutput?.normalize()
    }

    /**
     * runCatching is inline, so the return null below exits runCommand directly.
     */
    private fun runCommand(command: List<String>): String? = runCatching {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // A process still running after 10 seconds is killed and treated as giving no output.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (process.exitValue() != 0) null else output
    }.getOrNull()

    private fun readFirstExisting(vararg paths: Path): String? = paths.firstNotNullOfOrNull { path ->
        runCatching {
            if (Files.isRegularFile(path)) Files.readString(path).trim().takeIf { it.isNotBlank() } else null
        }.getOrNull()
    }

    /**
     * Removes every character except ASCII letters, digits, '_' and '-', then uppercases, so " ab
     * c-1 " becomes "ABC-1"; blank results and the literal header SERIALNUMBER give null.
     */
    private fun String?.normalize(): String? = this?.replace(Regex("[^A-Za-z0-9_-]"), "")
        ?.uppercase()
        ?.takeIf { it.isNotBlank() && !it.equals("SERIALNUMBER", ignoreCase = true) }

    /**
     * The user name is included, so different accounts on the same machine get different fallback
     * codes.
     */
    private fun fallbackRaw(): String =
        "FALLBACK:${System.getProperty("user.name")}:${System.getProperty("os.name")}:${System.getProperty("os.arch")}"

    // Hashes the raw id and formats the first 24 hex digits as TKB-XXXX-XXXX-...
    private fun codeFor(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("TuanTKB|$raw".toByteArray(StandardCharsets.UTF_8))
        // Each byte formats as exactly two digits, so 24 digits cover the first 12 of the 32
        // digest bytes and make six groups of four.
        val hex = digest.joinToString("") { "%02X".format(it) }.take(24)
        return "TKB-${hex.chunked(4).joinToString("-")}"
    }
}
