/*
 * Result of a license check, carrying activation, message, optional payload and trial timing.
 */
package com.evvilor.tuantkb.license

import java.time.Instant

data class LicenseStatus(
    val activated: Boolean,
    val message: String,
    val payload: LicensePayload? = null,
    val mode: LicenseMode = if (activated) LicenseMode.ACTIVATED else LicenseMode.NOT_ACTIVATED,
    val trialStartedAt: Instant? = null,
    val trialExpiresAt: Instant? = null,
    val trialDaysRemaining: Int? = null
) {
    /**
     * True when activated, or when mode is TRIAL even with activated false; an unactivated status
     * with default mode is NOT_ACTIVATED, giving false.
     */
    val accessAllowed: Boolean get() = activated || mode == LicenseMode.TRIAL
}
