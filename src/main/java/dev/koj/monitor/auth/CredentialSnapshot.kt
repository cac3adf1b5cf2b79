package dev.koj.monitor.auth

import dev.koj.monitor.contract.DeviceCredentials

import kotlinx.serialization.Serializable

/**
 * Everything restored across a launch: the credentials, their generation, any pending refresh,
 * and the blocked latch.
 */
@Serializable
public data class CredentialSnapshot(
    val credentials: DeviceCredentials,
    /** The generation of [credentials]. */
    val generation: Long = 0,
    val pending: PendingRefresh? = null,
    /** Persisted fail-closed latch. */
    val blocked: Boolean = false,
)
