package dev.koj.monitor.finality

/** Answer of a source listing: the value, a denied access, or another failure with its reason. */
sealed class GatewayOutcome<out T> {
    data class Success<T>(val value: T) : GatewayOutcome<T>()

    object Denied : GatewayOutcome<Nothing>()

    data class Failure(val reason: String) : GatewayOutcome<Nothing>()
}
