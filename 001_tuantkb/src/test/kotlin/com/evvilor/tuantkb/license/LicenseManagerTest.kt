/*
 * Checks LicenseManager's trial and activation states with a fixed Clock and with license and
 * trial files in a temporary directory. Each manager() call builds a new instance over the same
 * files, so state carries from one call to the next only through those files. Passing another
 * instant to manager() moves the clock forward or back.
 */
package com.evvilor.tuantkb.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

class LicenseManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A fixed identity, so every manager instance sees the same device.
     */
    private val identity = MachineIdentity("TKB-AAAA-BBBB-CCCC-DDDD-EEEE-FFFF", "Thiết bị")

    /**
     * Every call without an argument shares this default instant, so their trials line up.
     */
    private fun manager(at: Instant = Instant.parse("2026-12-01T08:00:00Z")) = LicenseManager(
        identity, dir.resolve("license.key"), dir.resolve("trial.dat"), Clock.fixed(at, ZoneOffset.UTC),
    )

    @Test
    fun `a new trial allows access and ends after seven days`() {
        // With no files yet, the manager reports not activated.
        assertEquals(LicenseMode.NOT_ACTIVATED, manager().currentStatus().mode)
        val trial = manager().startTrial()
        assertTrue(trial.accessAllowed)
        assertEquals(LicenseManager.TRIAL_DAYS, trial.trialDaysRemaining)
        // Eight days after the start is past the seven-day trial.
        val later = manager(Instant.parse("2026-12-01T08:00:00Z") + Duration.ofDays(8)).currentStatus()
        assertEquals(LicenseMode.TRIAL_EXPIRED, later.mode)
        assertFalse(later.accessAllowed)
    }

    @Test
    fun `a pasted key is refused while no public key is installed`() {
        // The key is refused because no public key is installed, and no license file is written.
        val status = manager().activate("TUANTKB1.e30.AAAA")
        assertFalse(status.activated)
        assertEquals("Bản cài chưa được cấu hình khóa bản quyền.", status.message)
        assertFalse(Files.exists(dir.resolve("license.key")))
    }

    @Test
    fun `a damaged or rolled back trial counts as expired`() {
        manager().startTrial()
        // A clock one day before the trial start counts as expired.
        assertEquals(LicenseMode.TRIAL_EXPIRED, manager(Instant.parse("2026-11-30T08:00:00Z")).currentStatus().mode)
        // Inserting a character after "startedAt=" damages the stored value. A new startTrial then
        // stays expired instead of starting over.
        Files.writeString(dir.resolve("trial.dat"), Files.readString(dir.resolve("trial.dat")).replace("startedAt=", "startedAt=1"))
        val status = manager().startTrial()
        assertEquals(LicenseMode.TRIAL_EXPIRED, status.mode)
        assertFalse(status.accessAllowed)
    }
}
