/*
 * Supplies the credential AES key from the Android Keystore, loading it by alias or generating a
 * 256-bit GCM key there on the first call. Each newCipher call hands out a new JcaPlatformCipher.
 */
package dev.koj.monitor.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Android Keystore access; creates the AES-GCM credential key on first use. */
class RealAndroidKeyStoreAccess : AndroidKeyStoreAccess {
    override fun key(): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Randomized encryption is required, so the keystore refuses caller-supplied IVs when
        // encrypting, which matches JcaPlatformCipher letting init generate the IV.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    override fun newCipher(): PlatformCipher = JcaPlatformCipher()

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "koj-monitor-credentials"
    }
}
