/*
 * decodeContract turns serialization failures into ContractViolation, and requireCanonicalUuid
 * lowercases a UUID after Guards checks it.
 */
package dev.koj.monitor.contract

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

internal fun <T> decodeContract(text: String, serializer: KSerializer<T>): T =
    try {
        ContractJson.strict.decodeFromString(serializer, text)
    } catch (error: SerializationException) {
        // Only the message is kept, and any exception other than SerializationException passes
        // through unwrapped.
        throw ContractViolation("unknown fields, wrong types or missing fields rejected: ${error.message}")
    }

internal fun requireCanonicalUuid(value: String): String = Guards.requireUuid(value, "uuid").lowercase()
