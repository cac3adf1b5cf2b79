package dev.koj.monitor.auth

/**
 * Persists the [CredentialSnapshot] across launches.
 */
public interface CredentialPersistence {
    /** @return the stored snapshot, or null if none has been stored or it is unreadable. */
    public fun load(): CredentialSnapshot?

    /** Replaces any stored snapshot with [snapshot]. @return whether the write was committed. */
    public fun save(snapshot: CredentialSnapshot): Boolean

    /** Removes any stored snapshot. @return whether the removal was committed. */
    public fun clear(): Boolean
}
