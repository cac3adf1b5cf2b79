package dev.koj.monitor.auth

import dev.koj.monitor.contract.ContractJson

/**
 * [CredentialPersistence] that holds the snapshot as JSON in a field.
 */
public class InMemoryCredentialPersistence : CredentialPersistence {
    private var stored: String? = null

    /**
     * Unlike the encrypted persistence, a decode failure here throws instead of loading as null.
     */
    override fun load(): CredentialSnapshot? =
        stored?.let { ContractJson.strict.decodeFromString(CredentialSnapshot.serializer(), it) }

    override fun save(snapshot: CredentialSnapshot): Boolean {
        stored = ContractJson.strict.encodeToString(CredentialSnapshot.serializer(), snapshot)
        // A field write cannot fail, so the write is always reported as committed.
        return true
    }

    override fun clear(): Boolean {
        stored = null
        return true
    }
}
