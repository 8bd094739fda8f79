/*
 * Command-line tool that issues a signed license for one machine. It checks six positional
 * arguments, signs a payload with a private key read from disk and writes the token to a key file.
 * Next to that file it appends a row to a shared CSV register, creating the register's header on
 * first use, and writes an email text explaining activation. Signing happens before any file is
 * written, but a failure after the key file is written can leave a key with no register row.
 */
package com.evvilor.tuantkb.license

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.UUID

fun main(args: Array<String>) {
    // Arguments are positional and only the first six are read, so any extra arguments are
    // ignored.
    require(args.size >= 6) {
        "Cần: privateKey machineCode customer email licenseId outputFile"
    }

    val privateKeyFile = Path.of(args[0])
    // Uppercasing means a lowercase "tkb-" code still passes the prefix check below and is stored
    // the same way everywhere.
    val machineCode = args[1].trim().uppercase()
    val customer = args[2].trim()
    val email = args[3].trim()
    // A blank id becomes "LIC-" plus the first eight UUID characters uppercased, e.g.
    // "LIC-3F2A9B1C".
    val licenseId = args[4].trim().ifBlank { "LIC-" + UUID.randomUUID().toString().take(8).uppercase() }
    val requestedOutput = Path.of(args[5])
    // The length of at least 20 includes the four-character prefix and is checked after trimming.
    require(machineCode.startsWith("TKB-") && machineCode.length >= 20) { "Mã máy không hợp lệ." }
    require(customer.isNotBlank()) { "Tên khách hàng không được trống." }
    // Only the file name uses this sanitised form, e.g. "A/B 1" becomes "A_B_1". The token,
    // register and email keep the raw id.
    val safeLicenseId = licenseId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // The default key name, matched case-insensitively, is replaced by a per-license name, so
    // repeated runs into one folder keep separate keys. Any other name is overwritten.
    val output = if (requestedOutput.fileName.toString().equals("TuanTKB-license.key", ignoreCase = true)) {
        requestedOutput.resolveSibling("TuanTKB-$safeLicenseId.key")
    } else {
        requestedOutput
    }

    val privateKey = LicenseCodec.readPrivateKey(Files.readAllBytes(privateKeyFile))
    val token = LicenseCodec.sign(
        LicensePayload(
            licenseId = licenseId,
            customer = customer,
            email = email,
            machineCode = machineCode,
            issuedAt = Instant.now().toString(),
        ),
        privateKey,
    )
    // A bare relative file name has no parent, so the key is written to the current directory.
    output.parent?.let(Files::createDirectories)
    Files.writeString(
        output,
        token,
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE,
    )
    val registry = output.resolveSibling("license-register.csv")
    // CREATE_NEW makes this write fail if the register appears between the check and the write.
    if (!Files.exists(registry)) {
        Files.writeString(
            registry,
            "license_id,customer,email,machine_code,issued_at,key_file\n",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
    }
    // Each run appends one row with every field quoted. The timestamp is taken again here, not
    // reused from the payload.
    Files.writeString(
        registry,
        listOf(licenseId, customer, email, machineCode, Instant.now().toString(), output.fileName.toString())
            .joinToString(",") { it.csvEscape() } + "\n",
        StandardCharsets.UTF_8,
        StandardOpenOption.APPEND,
        StandardOpenOption.WRITE,
    )
    // Named after the key file, e.g. "x.key.email.txt", and overwritten on each run.
    val emailGuide = output.resolveSibling("${output.fileName}.email.txt")
    Files.writeString(
        emailGuide,
        """
        Tiêu đề: Key kích hoạt phần mềm TuanTKB – $licenseId

        Kính gửi $customer,

        VendorLab.Dev gửi anh/chị file key kích hoạt phần mềm TuanTKB đính kèm email này.

        Cách kích hoạt:
        1. Cài và mở TuanTKB.
        2. Chọn “Chọn file key”.
        3. Chọn file ${output.fileName} được đính kèm.

        Key được cấp riêng cho máy có mã $machineCode và không sử dụng được trên máy khác.

        Trân trọng,
        VendorLab.Dev
        """.trimIndent() + "\n",
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE,
    )
    println("Đã tạo key: ${output.toAbsolutePath()}")
    println("Mã bản quyền: $licenseId | Khách hàng: $customer | Máy: $machineCode")
}

/**
 * Wraps the value in quotes and doubles inner quotes, e.g. a"b becomes "a""b", so commas and line
 * breaks stay inside one field.
 */
private fun String.csvEscape(): String = "\"${replace("\"", "\"\"")}\""
