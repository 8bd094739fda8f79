/*
 * Decides whether the app may run, either through a signed license key saved on disk or through a
 * seven-day trial tied to this machine. currentStatus first checks the saved key with verify, and
 * only when that fails does it fall back to the trial state. The trial state is stored as a
 * properties file with a salted checksum. Each status read moves its last-run time forward and
 * catches clocks that were turned back. activate and importLicense save a key only after it passes
 * verification, and startTrial creates the trial file only if none exists yet.
 */
package com.evvilor.tuantkb.license

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Properties

class LicenseManager(
    val machineIdentity: MachineIdentity = MachineIdentityProvider.current(),
    private val licenseFile: Path = defaultLicenseFile(),
    private val trialFile: Path = defaultTrialFile(),
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Read from machineIdentity on every access. This is the code that new or migrated trial files
     * store.
     */
    val machineCode: String
        get() = machineIdentity.code

    /**
     * A valid saved key always wins. If the key is missing or fails verification, any existing
     * trial file decides the result. With no trial file, the key's failure status is returned.
     */
    fun currentStatus(): LicenseStatus {
        val activatedStatus = if (Files.isRegularFile(licenseFile)) {
            val token = runCatching { Files.readString(licenseFile, StandardCharsets.UTF_8).trim() }
                .getOrElse { return currentTrialStatus() ?: LicenseStatus(false, "Không đọc được key đã lưu.") }
            verify(token)
        } else {
            LicenseStatus(false, "Phần mềm chưa được kích hoạt.")
        }
        if (activatedStatus.activated) return activatedStatus
        return currentTrialStatus() ?: activatedStatus
    }

    /**
     * currentTrialStatus returns non-null whenever a trial file exists. So an expired, tampered or
     * foreign trial is returned as it is and is never restarted. Only a missing file leads to a
     * new trial starting now.
     */
    fun startTrial(): LicenseStatus {
        val current = currentStatus()
        if (current.activated) return current
        currentTrialStatus()?.let { return it }
        val now = clock.instant()
        val state = TrialState(machineCode = machineCode, startedAt = now, lastRunAt = now)
        return runCatching {
            writeTrialState(state)
            trialStatus(state, now)
        }.getOrElse {
            LicenseStatus(false, "Không thể bắt đầu dùng thử: ${it.message}")
        }
    }

    /**
     * The token is verified before anything is written, so an invalid token never replaces a
     * stored key. TRUNCATE_EXISTING makes sure a shorter new key leaves no tail from the old one.
     */
    fun activate(token: String): LicenseStatus {
        val checked = verify(token)
        if (!checked.activated) return checked
        return runCatching {
            Files.createDirectories(licenseFile.parent)
            Files.writeString(
                licenseFile,
                token.trim(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
            checked
        }.getOrElse {
            LicenseStatus(false, "Key hợp lệ nhưng không thể lưu trên máy: ${it.message}")
        }
    }

    /**
     * Only read errors are caught here. Verification and save failures are already turned into
     * statuses by activate.
     */
    fun importLicense(source: Path): LicenseStatus = runCatching {
        activate(Files.readString(source, StandardCharsets.UTF_8))
    }.getOrElse {
        LicenseStatus(false, "Không đọc được file key: ${it.message}")
    }

    /**
     * The public key is loaded from the classpath on every call. The token passes if it matches
     * any of the machine's compatible codes.
     */
    private fun verify(token: String): LicenseStatus {
        val input = javaClass.getResourceAsStream("/license-public-key.der")
            ?: return LicenseStatus(false, "Bản cài chưa được cấu hình khóa bản quyền.")
        val encodedPublicKey = input.use { it.readBytes() }
        val publicKey = runCatching { LicenseCodec.readPublicKey(encodedPublicKey) }
            .getOrElse { return LicenseStatus(false, "Không đọc được khóa kiểm tra bản quyền: ${it.message}") }
        return runCatching { LicenseCodec.verifyAny(token, publicKey, machineIdentity.compatibleCodes) }
            .getOrElse { LicenseStatus(false, "Không kiểm tra được key: ${it.message}") }
    }

    /**
     * Returns null only when no trial file exists. An unreadable file, a bad checksum or another
     * machine's data all yield TRIAL_EXPIRED with zero days left.
     */
    private fun currentTrialStatus(): LicenseStatus? {
        if (!Files.isRegularFile(trialFile)) return null
        val readState = readTrialState()
            ?: return LicenseStatus(
                activated = false,
                message = "Dữ liệu dùng thử không hợp lệ. Vui lòng kích hoạt phần mềm.",
                mode = LicenseMode.TRIAL_EXPIRED,
                trialDaysRemaining = 0,
            )
        if (machineIdentity.compatibleCodes.none { it.equals(readState.machineCode, ignoreCase = true) }) {
            return LicenseStatus(
                activated = false,
                message = "Dữ liệu dùng thử thuộc về một máy khác.",
                mode = LicenseMode.TRIAL_EXPIRED,
                trialDaysRemaining = 0,
            )
        }
        // A compatible but older machine code is migrated to the current one; write failures are ignored.
        val currentMachineState = if (readState.machineCode.equals(machineCode, ignoreCase = true)) {
            readState
        } else {
            readState.copy(machineCode = machineCode).also { runCatching { writeTrialState(it) } }
        }
        val now = clock.instant()
        // Reject the trial if the system clock was set back noticeably before the last recorded run.
        if (now.isBefore(currentMachineState.lastRunAt.minus(CLOCK_ROLLBACK_TOLERANCE_MINUTES, ChronoUnit.MINUTES))) {
            return LicenseStatus(
                activated = false,
                message = "Ngày giờ hệ thống không hợp lệ. Hãy chỉnh đúng ngày giờ để tiếp tục dùng thử.",
                mode = LicenseMode.TRIAL_EXPIRED,
                trialStartedAt = currentMachineState.startedAt,
                trialExpiresAt = currentMachineState.startedAt.plus(TRIAL_DAYS.toLong(), ChronoUnit.DAYS),
                trialDaysRemaining = 0,
            )
        }
        // lastRunAt only moves forward, so the file keeps the latest time seen, and rollback
        // checks measure against it. A failed write leaves the earlier value in place.
        if (now.isAfter(currentMachineState.lastRunAt)) {
            runCatching { writeTrialState(currentMachineState.copy(lastRunAt = now)) }
        }
        return trialStatus(currentMachineState, now)
    }

    /**
     * Example: for a start time T, a "now" of T+12h leaves 561600 seconds. Adding 86399 and
     * dividing by 86400 gives 7. A "now" of T+1d+1s leaves 518399 seconds, which gives 6.
     */
    private fun trialStatus(state: TrialState, now: Instant): LicenseStatus {
        val expiresAt = state.startedAt.plus(TRIAL_DAYS.toLong(), ChronoUnit.DAYS)
        val remaining = if (now.isBefore(expiresAt)) {
            // Partial days are rounded up.
            val seconds = Duration.between(now, expiresAt).seconds.coerceAtLeast(0L)
            ((seconds + SECONDS_PER_DAY - 1L) / SECONDS_PER_DAY).toInt().coerceAtLeast(1)
        } else {
            0
        }
        val active = now.isBefore(expiresAt)
        return LicenseStatus(
            activated = false,
            message = if (active) {
                "Đang dùng thử ExampleApp – còn $remaining ngày."
            } else {
                "Thời gian dùng thử 7 ngày đã kết thúc. Vui lòng kích hoạt phần mềm."
            },
            mode = if (active) LicenseMode.TRIAL else LicenseMode.TRIAL_EXPIRED,
            trialStartedAt = state.startedAt,
            trialExpiresAt = expiresAt,
            trialDaysRemaining = remaining,
        )
    }

    /**
     * Any missing field, checksum mismatch or unparsable instant makes this return null. The
     * checksum is checked over the raw stored strings before they are parsed.
     */
    private fun readTrialState(): TrialState? = runCatching {
        val properties = Properties()
        Files.newInputStream(trialFile).use { input -> properties.load(input) }
        val machine = properties.getProperty("machineCode") ?: error("Thiếu mã máy")
        val startRaw = properties.getProperty("startedAt") ?: error("Thiếu ngày bắt đầu")
        val lastRaw = properties.getProperty("lastRunAt") ?: error("Thiếu lần chạy gần nhất")
        val checksum = properties.getProperty("checksum") ?: error("Thiếu mã kiểm tra")
        require(checksum == trialChecksum(machine, startRaw, lastRaw)) { "Mã kiểm tra không đúng" }
        TrialState(machine, Instant.parse(startRaw), Instant.parse(lastRaw))
    }.getOrNull()

    /**
     * The instants are written as ISO-8601 text, and that same text is hashed. This lets
     * readTrialState recompute the checksum from exactly what it loads.
     */
    private fun writeTrialState(state: TrialState) {
        val startRaw = state.startedAt.toString()
        val lastRaw = state.lastRunAt.toString()
        val properties = Properties().apply {
            setProperty("machineCode", state.machineCode)
            setProperty("startedAt", startRaw)
            setProperty("lastRunAt", lastRaw)
            setProperty("checksum", trialChecksum(state.machineCode, startRaw, lastRaw))
        }
        Files.createDirectories(trialFile.parent)
        Files.newOutputStream(
            trialFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        ).use { output -> properties.store(output, "ExampleApp trial state") }
    }

    // Lowercase hex SHA-256 over the salted trial fields, used to detect tampering with the trial file.
    private fun trialChecksum(machine: String, startRaw: String, lastRaw: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$TRIAL_CHECKSUM_SALT|$machine|$startRaw|$lastRaw".toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private data class TrialState(
        val machineCode: String,
        val startedAt: Instant,
        val lastRunAt: Instant,
    )

    companion object {
        const val TRIAL_DAYS = 7
        private const val SECONDS_PER_DAY = 24L * 60L * 60L
        private const val CLOCK_ROLLBACK_TOLERANCE_MINUTES = 5L
        private const val TRIAL_CHECKSUM_SALT = "ExampleApp-trial-v1-2026"

        /**
         * A non-blank APPDATA puts the key under fixed subfolders of that directory. Otherwise it
         * goes in a hidden folder in the user's home directory. A blank APPDATA counts as unset.
         */
        fun defaultLicenseFile(): Path {
            val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            val base = appData?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), ".exampleapp")
            return if (appData != null) {
                base.resolve("ExampleStudio").resolve("ExampleApp").resolve("license.key")
            } else {
                base.resolve("license.key")
            }
        }

        /**
         * The trial file always sits in the same directory as the license key.
         */
        fun defaultTrialFile(): Path = defaultLicenseFile().resolveSibling("trial.dat")
    }
}
