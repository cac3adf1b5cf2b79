/*
 * Adapts one JCA AES/GCM/NoPadding cipher to PlatformCipher: callers init it, read iv() after an
 * encrypt init, then run doFinal on that same instance.
 */
package dev.koj.monitor.auth

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Real [PlatformCipher] over `AES/GCM/NoPadding`. */
class JcaPlatformCipher : PlatformCipher {
    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")

    override fun init(opmode: Int, key: SecretKey) {
        // Decryption needs the IV stored with the bundle, so only the overload taking a GCM spec
        // may init for decrypt.
        if (opmode != Cipher.ENCRYPT_MODE) error("JCA decrypt init requires the stored IV spec")
        cipher.init(opmode, key) // generates a fresh IV for the new bundle
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class)
    override fun init(opmode: Int, key: SecretKey, spec: GCMParameterSpec?) {
        if (spec == null) cipher.init(opmode, key) else cipher.init(opmode, key, spec)
    }

    override fun iv(): ByteArray? = cipher.iv

    override fun doFinal(input: ByteArray): ByteArray = cipher.doFinal(input)
}
