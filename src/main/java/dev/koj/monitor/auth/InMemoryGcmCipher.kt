package dev.koj.monitor.auth

import javax.crypto.SecretKey

/** [CipherProvider] over a generated (or supplied) in-memory AES-GCM key. */
public class InMemoryGcmCipher(key: SecretKey = GcmCipherBase.newAesKey()) : GcmCipherBase(key)
