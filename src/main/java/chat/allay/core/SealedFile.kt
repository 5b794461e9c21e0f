package chat.allay.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.logging.Logger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A file only this server can read. AES-GCM under a key derived from a secret, so a copied file is
 * noise. Tampering is caught: the tag will not fit and the file drops.
 *
 * <p>The file is rewritten whole and atomically.
 */
class SealedFile(
    private val file: File,
    /** What it is sealed under. */
    private val secret: () -> String?,
    /** What it is among the server's files, so it cannot be passed off as another. */
    private val label: String,
    private val log: Logger,
) {
    /** @return true when a key can be made. */
    val usable: Boolean get() = key() != null

    /** @param text the new content. @return true when it was written. */
    fun write(text: String): Boolean {
        val key = key() ?: return false
        // Each write gets a fresh random nonce, since GCM must never reuse one under the same key.
        val iv = ByteArray(IV).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG, iv))
        // The layout is the nonce, then the ciphertext with its 16-byte tag: 5 bytes of text seal
        // to 12 + 5 + 16 = 33.
        val sealed = iv + cipher.doFinal(text.toByteArray())
        file.absoluteFile.parentFile.mkdirs()
        val temp = File(file.absoluteFile.parentFile, file.name + ".tmp")
        temp.delete()
        temp.createNewFile()
        ownerOnly(temp)
        temp.writeBytes(sealed)
        // Readers see the old file or the new one whole, never a partial write; failures here
        // throw rather than return false.
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        return true
    }

    /**
     * @return the content, or null when there is none, the sealing changed, or it was tampered with
     * (then the file is deleted).
     */
    fun read(): String? {
        if (!file.isFile) return null
        val key = key() ?: return null
        return try {
            val bytes = file.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG, bytes, 0, IV))
            // A wrong key or an altered byte fails the tag check and throws, as does a file
            // shorter than 12 bytes.
            cipher.doFinal(bytes, IV, bytes.size - IV).decodeToString()
        } catch (e: Exception) {
            log.warning(
                "Couldn't open ${file.name} (the license or server.token changed since it was written); dropping it",
            )
            file.delete()
            null
        }
    }

    fun delete() {
        file.delete()
    }

    /** The key: HMAC-SHA256 of the label under the trimmed secret, or null when the secret is blank. */
    private fun key(): SecretKeySpec? {
        val token = secret()?.takeUnless { it.isBlank() } ?: return null
        val derive = Mac.getInstance("HmacSHA256")
        derive.init(SecretKeySpec(token.trim().toByteArray(), "HmacSHA256"))
        // The 32 HMAC bytes make an AES-256 key; another label gives another key, so a file opens
        // only under its own.
        return SecretKeySpec(derive.doFinal(label.toByteArray()), "AES")
    }

    private companion object {
        /** The nonce length, in bytes. */
        const val IV = 12

        /** The tag length, in bits. */
        const val TAG = 128
    }
}
