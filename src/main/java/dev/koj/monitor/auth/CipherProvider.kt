package dev.koj.monitor.auth

/**
 * Symmetric authenticated encryption for the persisted credential snapshot. The payload handed
 * to [decrypt] is opaque bytes produced by [encrypt].
 */
public interface CipherProvider {
    /** Encrypts [plaintext], returning an opaque payload decryptable only by this provider's key. */
    public fun encrypt(plaintext: ByteArray): ByteArray

    /** Decrypts a payload produced by [encrypt]; throws if it was tampered with or wrong key. */
    public fun decrypt(payload: ByteArray): ByteArray
}
