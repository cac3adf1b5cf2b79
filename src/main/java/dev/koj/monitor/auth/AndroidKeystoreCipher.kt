package dev.koj.monitor.auth

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM through [AndroidKeyStoreAccess]. The returned ciphertext is a self-describing envelope
 * (`[ivLen: 1 byte][iv][ciphertext+tag]`) so it round-trips through the opaque [ByteArray]
 * contract of [CipherProvider].
 */
public class AndroidKeystoreCipher(
    private val access: AndroidKeyStoreAccess = RealAndroidKeyStoreAccess(),
) : CipherProvider {
    override fun encrypt(plaintext: ByteArray): ByteArray {
        val cipher = access.newCipher()
        cipher.init(Cipher.ENCRYPT_MODE, access.key())
        val iv = requireNotNull(cipher.iv()) { "the platform cipher returned no generated IV" }
        // The IV length must fit the one-byte prefix, so a 12-byte IV is written as prefix 12
        // followed by 12 IV bytes.
        require(iv.size in 1..UByte.MAX_VALUE.toInt()) {
            "generated IV length ${iv.size} is outside the envelope format"
        }
        return byteArrayOf(iv.size.toByte()) + iv + cipher.doFinal(plaintext)
    }

    override fun decrypt(payload: ByteArray): ByteArray {
        require(payload.size >= 2) { "encrypted payload is truncated" }
        // Masking reads the prefix as unsigned 0..255 instead of a signed byte.
        val ivLength = payload[0].toInt() and 0xff
        require(
            ivLength in 1..<128 && payload.size >= 1 + ivLength,
        ) { "encrypted payload IV length is invalid" }
        val cipher = access.newCipher()
        // The IV is read in place at offset 1, and the tag is 128 bits.
        val parameters = GCMParameterSpec(128, payload, 1, ivLength)
        cipher.init(Cipher.DECRYPT_MODE, access.key(), parameters)
        return cipher.doFinal(payload.copyOfRange(1 + ivLength, payload.size))
    }
}
