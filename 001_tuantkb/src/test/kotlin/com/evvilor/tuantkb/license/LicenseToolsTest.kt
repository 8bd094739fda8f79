/*
 * Runs the two license command-line tools end to end inside a temporary directory by calling their
 * compiled main functions through reflection. The bootstrap writes a key pair once. The admin tool
 * then signs a token with the private key. LicenseCodec.verify checks that token against the
 * public key and an activation code. A wrong code or an altered signature must leave the token
 * inactive.
 */
package com.evvilor.tuantkb.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LicenseToolsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `bootstrap makes one key pair and the admin tool issues a verifiable key`() {
        // A Kotlin top-level main is compiled into a class named after its file with a Kt suffix.
        // Reflection lets the test call it with the temp directory as its only argument.
        val bootstrap = Class.forName("com.evvilor.tuantkb.license.LicenseKeyBootstrapKt")
            .getMethod("main", Array<String>::class.java)
        bootstrap.invoke(null, arrayOf(dir.toString()))
        val privateKey = dir.resolve("merchant-secrets/license-private-key.pk8")
        val publicKey = LicenseCodec.readPublicKey(Files.readAllBytes(dir.resolve("src/main/resources/license-public-key.der")))
        val again = runCatching { bootstrap.invoke(null, arrayOf(dir.toString())) }.exceptionOrNull()
        // Method.invoke wraps whatever main throws in an InvocationTargetException, so the second
        // bootstrap's IllegalArgumentException is read from cause. A second run that throws
        // nothing gives null here and fails the test.
        assertTrue(again?.cause is IllegalArgumentException)

        val code = "TKB-1234-5678-9ABC-DEF0-1234-5678"
        val admin = Class.forName("com.evvilor.tuantkb.license.LicenseAdminKt")
            .getMethod("main", Array<String>::class.java)
        // The code is passed in lower case, while verify below gets the upper-case form. The
        // output path given is not the file read next: the test expects the file name to come from
        // the license id, with the slash replaced by an underscore.
        admin.invoke(null, arrayOf(privateKey.toString(), code.lowercase(), "Trường A", "a@example.com", "LIC/1", dir.resolve("keys/TuanTKB-license.key").toString()))
        val keyFile = dir.resolve("keys/TuanTKB-LIC_1.key")
        val token = Files.readString(keyFile)
        assertTrue(Files.readString(dir.resolve("keys/license-register.csv")).contains("\"LIC/1\",\"Trường A\""))
        assertTrue(Files.readString(dir.resolve("keys/TuanTKB-LIC_1.key.email.txt")).contains(code))

        val status = LicenseCodec.verify(token, publicKey, code)
        assertTrue(status.activated)
        assertEquals("Trường A", status.payload!!.customer)
        assertFalse(LicenseCodec.verify(token, publicKey, "TKB-0000-0000-0000-0000-0000-0000").activated)
        // The signature's last two characters are changed; a key pair can give a token that already ends in "AA".
        val tampered = token.dropLast(2) + if (token.endsWith("AA")) "gA" else "AA"
        assertFalse(LicenseCodec.verify(tampered, publicKey, code).activated)
    }
}
