/*
 * A one-time command that takes the project root as its first argument and generates an Ed25519
 * key pair. It writes the private key in PKCS#8 form under merchant-secrets and the public key in
 * X.509 DER form under the resources, matching the formats that readPrivateKey and readPublicKey
 * load.
 */
package com.evvilor.tuantkb.license

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.KeyPairGenerator

/** Lệnh riêng để tạo cặp khóa một lần. Tuyệt đối không sinh lại khóa khi đã phát key cho khách. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "Thiếu đường dẫn dự án." }
    val root = Path.of(args[0])
    val privateFile = root.resolve("merchant-secrets/license-private-key.pk8")
    val publicFile = root.resolve("src/main/resources/license-public-key.der")
    // It refuses to run if either file exists. CREATE_NEW below also fails if a file appears
    // between this check and the write.
    require(!Files.exists(privateFile) && !Files.exists(publicFile)) {
        "Khóa đã tồn tại. Không tạo lại vì mọi key khách hàng cũ sẽ mất hiệu lực."
    }
    val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    Files.createDirectories(privateFile.parent)
    Files.createDirectories(publicFile.parent)
    Files.write(privateFile, pair.private.encoded, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
    Files.write(publicFile, pair.public.encoded, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
    println("Đã tạo cặp khóa. Hãy sao lưu merchant-secrets/license-private-key.pk8 ở nơi an toàn và không gửi cho khách.")
}
