package dev.koj.monitor.auth

import javax.crypto.SecretKey

/**
 * Abstracts the key and cipher used by [AndroidKeystoreCipher].
 */
public interface AndroidKeyStoreAccess {
    /** @return the secret key used for encryption and decryption. */
    public fun key(): SecretKey

    /** @return a fresh platform cipher; the caller inits it for encrypt or decrypt. */
    public fun newCipher(): PlatformCipher
}
