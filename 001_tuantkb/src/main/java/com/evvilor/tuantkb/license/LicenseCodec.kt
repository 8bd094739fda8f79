/*
 * Creates and checks Ed25519-signed license tokens of the form prefix.payload.signature, where the
 * payload is the JSON form of a LicensePayload and both parts are unpadded Base64URL. Signing
 * serializes the payload once and signs those exact bytes. Checking verifies the signature over
 * the decoded bytes before any JSON parsing, then checks product, machine code and expiry. Every
 * thrown failure becomes an inactive LicenseStatus carrying its message.
 */
package com.evvilor.tuantkb.license

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Locale

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object LicenseCodec {
    private const val PREFIX = "TUANTKB1"
    /**
     * ignoreUnknownKeys lets payloads with extra fields still parse, and encodeDefaults writes
     * default-valued fields into the bytes that get signed.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
    private val urlDecoder = Base64.getUrlDecoder()

    fun sign(payload: LicensePayload, privateKey: PrivateKey): String {
        val payloadBytes = json.encodeToString(payload).toByteArray(StandardCharsets.UTF_8)
        val signature = Signature.getInstance("Ed25519").apply {
            initSign(privateKey)
            update(payloadBytes)
        }.sign()
        // Since '.' is not in the Base64URL alphabet and padding is dropped, splitting the token
        // on '.' later yields exactly three parts.
        return "$PREFIX.${urlEncoder.encodeToString(payloadBytes)}.${urlEncoder.encodeToString(signature)}"
    }

    fun verify(
        token: String,
        publicKey: PublicKey,
        expectedMachineCode: String,
    ): LicenseStatus = runCatching {
        val parts = token.trim().split('.')
        require(parts.size == 3 && parts[0] == PREFIX) { "Key không đúng định dạng TuanTKB." }
        val payloadBytes = decodeCanonicalBase64Url(parts[1], "Dữ liệu key")
        val signatureBytes = decodeCanonicalBase64Url(parts[2], "Chữ ký key")
        val valid = Signature.getInstance("Ed25519").apply {
            initVerify(publicKey)
            update(payloadBytes)
        }.verify(signatureBytes)
        require(valid) { "Chữ ký key không hợp lệ." }
        // The payload is parsed only after the signature over its raw bytes has been accepted.
        val payload = json.decodeFromString<LicensePayload>(payloadBytes.toString(StandardCharsets.UTF_8))
        require(payload.product == "TUANTKB") { "Key không dành cho TuanTKB." }
        require(payload.machineCode.equals(expectedMachineCode, ignoreCase = true)) {
            "Key này được cấp cho một máy khác."
        }
        // A null expiresAt means no expiry; a value such as "2030-01-01T00:00:00Z" is accepted
        // only strictly before that instant.
        payload.expiresAt?.let { expiry ->
            require(Instant.now().isBefore(Instant.parse(expiry))) { "Key đã hết hạn." }
        }
        LicenseStatus(true, "Đã kích hoạt bản quyền cho ${payload.customer}.", payload)
    }.getOrElse { LicenseStatus(false, it.message ?: "Key không hợp lệ.") }

    fun verifyAny(
        token: String,
        publicKey: PublicKey,
        expectedMachineCodes: Collection<String>,
    ): LicenseStatus {
        // Returned as is when the collection is empty; otherwise the failure for the last code
        // tried is returned.
        var lastFailure = LicenseStatus(false, "Không có mã máy hợp lệ để kiểm tra key.")
        expectedMachineCodes
            .distinctBy { code -> code.uppercase(Locale.ROOT) }
            .forEach { machineCode ->
                val status = verify(token, publicKey, machineCode)
                if (status.activated) return status
                lastFailure = status
            }
        return lastFailure
    }

    // Không chấp nhận nhiều chuỗi Base64URL khác nhau cùng mã hóa một byte.
    private fun decodeCanonicalBase64Url(value: String, label: String): ByteArray {
        val decoded = urlDecoder.decode(value)
        // Re-encoding rejects alternate spellings, for example "QQ==" decodes to one byte but
        // re-encodes as "QQ".
        require(urlEncoder.encodeToString(decoded) == value) { "$label không đúng định dạng Base64URL chuẩn." }
        return decoded
    }

    /**
     * Expects X.509 DER, the form Key.getEncoded gives for the public key in the key generator.
     */
    fun readPublicKey(encoded: ByteArray): PublicKey =
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(encoded))

    fun readPrivateKey(encoded: ByteArray): PrivateKey =
        KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(encoded))
}
