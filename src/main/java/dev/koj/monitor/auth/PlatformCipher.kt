/*
 * Abstracts the AES-GCM steps the bundle format uses (init with or without a GCM spec, reading the
 * IV, and doFinal) so a JCA-backed implementation can be swapped in.
 */
package dev.koj.monitor.auth

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Byte-level AES-GCM operations the bundle format needs. */
interface PlatformCipher {
    fun init(opmode: Int, key: SecretKey)

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class)
    fun init(opmode: Int, key: SecretKey, spec: GCMParameterSpec?)
    fun iv(): ByteArray?
    fun doFinal(input: ByteArray): ByteArray
}
