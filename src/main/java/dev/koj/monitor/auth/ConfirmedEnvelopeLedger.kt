package dev.koj.monitor.auth

/**
 * Process-wide memory, per credential entry key, of the encrypted envelope of the last
 * persistence operation this process confirmed, or of the envelope it adopted from unknown
 * persistence. The ledger holds ciphertext only and no key material.
 */
public object ConfirmedEnvelopeLedger {
    /**
     * A key mapped to null is a confirmed absence; a key missing from the map means nothing is
     * known yet, so isKnown and confirmed differ.
     */
    private val envelopes = HashMap<String, ByteArray?>()

    /** Whether the process holds a confirmed or adopted envelope entry for [key]. */
    @Synchronized
    public fun isKnown(key: String): Boolean = key in envelopes

    /** The confirmed (or adopted) envelope for [key] — possibly null for a confirmed absence. */
    @Synchronized
    public fun confirmed(key: String): ByteArray? = envelopes[key]

    /** Adopts [envelope] as the baseline for [key] without claiming it was ever written. */
    @Synchronized
    public fun adoptIfUnknown(
        key: String,
        envelope: ByteArray?,
    ) {
        // The first baseline wins: a confirmed or adopted entry, even a null one, is never
        // overwritten here.
        if (key !in envelopes) envelopes[key] = envelope
    }

    /** Sets the confirmed envelope for [key]: after a successful persist write, or a removal. */
    @Synchronized
    public fun confirm(
        key: String,
        envelope: ByteArray?,
    ) {
        // Unlike adoptIfUnknown, this always overwrites, because the caller witnessed the
        // operation succeed.
        envelopes[key] = envelope
    }

    /** Clears all confirmed memory; test isolation only. */
    @Synchronized
    public fun forgetForTests() {
        envelopes.clear()
    }
}
