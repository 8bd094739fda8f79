/*
 * Serializable license record; product, email, edition and expiry have defaults, so kotlinx
 * decoding accepts input that omits those keys.
 */
package com.evvilor.tuantkb.license

import kotlinx.serialization.Serializable

@Serializable
data class LicensePayload(
    val product: String = PRODUCT_ID,
    val licenseId: String,
    val customer: String,
    val email: String = "",
    val machineCode: String,
    val issuedAt: String,
    val edition: String = "PRO",
    val expiresAt: String? = null
) {
    companion object {
        const val PRODUCT_ID = "TUANTKB"
    }
}
