package dev.koj.monitor.auth

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Shared envelope for AES/GCM/NoPadding: the random 12-byte IV is prepended to the ciphertext
 * (which already carries the 16-byte GCM tag). Subclasses supply only the [key]; this base owns the
 * [TRANSFORMATION], the IV length, and the wire layout.
 */
public abstract class GcmCipherBase(
    private val key: SecretKey,
) : CipherProvider {
    private val random = SecureRandom()

    override fun encrypt(plaintext: ByteArray): ByteArray {
        // Each call draws a fresh random IV, because reusing an IV with the same GCM key breaks
        // confidentiality and authentication.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plaintext)
        // For example, a 5-byte plaintext gives 12 IV + 5 + 16 tag = 33 bytes.
        return iv + ciphertext
    }

    override fun decrypt(payload: ByteArray): ByteArray {
        // Payloads of 13 to 27 bytes pass this check, but doFinal rejects them because they hold
        // less than a full tag.
        require(payload.size > 12) { "encrypted payload is truncated" }
        val iv = payload.copyOfRange(0, 12)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(payload.copyOfRange(12, payload.size))
    }

    public companion object {
        /** A fresh 256-bit AES key. */
        public fun newAesKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

        public const val TRANSFORMATION: String = "AES/GCM/NoPadding"
    }
}
