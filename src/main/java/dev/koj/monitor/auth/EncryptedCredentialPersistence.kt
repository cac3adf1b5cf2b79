package dev.koj.monitor.auth

import dev.koj.monitor.contract.ContractJson

/**
 * [CredentialPersistence] that encrypts the snapshot with [cipher] before writing it to
 * [target]. An envelope that fails to decrypt or decode loads as "no snapshot".
 *
 * The entry's envelope is tracked in [ConfirmedEnvelopeLedger]: [load] reads the ledger's
 * envelope, adopting the stored one on first use, and [save]/[clear] record their result only
 * after the target confirms the operation.
 */
public class EncryptedCredentialPersistence(
    private val target: KeyValueTarget,
    private val cipher: CipherProvider,
    private val entryKey: String = "credential-snapshot",
) : CredentialPersistence {
    override fun load(): CredentialSnapshot? {
        // The target is read only on this process's first load for the entry; afterwards the
        // ledger alone answers, so later changes made directly in the target are not seen.
        if (!ConfirmedEnvelopeLedger.isKnown(entryKey)) {
            ConfirmedEnvelopeLedger.adoptIfUnknown(entryKey, target.get(entryKey))
        }
        // A confirmed absence or an empty target both load as no snapshot.
        val recorded = ConfirmedEnvelopeLedger.confirmed(entryKey) ?: return null
        return try {
            val cleartext = cipher.decrypt(recorded).toString(Charsets.UTF_8)
            ContractJson.strict.decodeFromString(CredentialSnapshot.serializer(), cleartext)
        } catch (e: Exception) {
            null
        }
    }

    override fun save(snapshot: CredentialSnapshot): Boolean {
        val cleartext = ContractJson.strict.encodeToString(CredentialSnapshot.serializer(), snapshot)
        val envelope = cipher.encrypt(cleartext.toByteArray(Charsets.UTF_8))
        val committed = target.put(entryKey, envelope)
        if (committed) {
            // Only a committed write replaces the ledger entry, so a failed put never masks the
            // previous envelope.
            ConfirmedEnvelopeLedger.confirm(entryKey, envelope)
        } else {
            // Adopt what the target still holds as the baseline, without claiming knowledge of an
            // operation we did not witness.
            ConfirmedEnvelopeLedger.adoptIfUnknown(entryKey, target.get(entryKey))
        }
        return committed
    }

    override fun clear(): Boolean {
        val removed = target.remove(entryKey)
        if (removed) {
            ConfirmedEnvelopeLedger.confirm(entryKey, null)
        } else {
            // A failed removal changes nothing already known, and only adopts what the target
            // still holds if the key was unknown.
            ConfirmedEnvelopeLedger.adoptIfUnknown(entryKey, target.get(entryKey))
        }
        return removed
    }
}
