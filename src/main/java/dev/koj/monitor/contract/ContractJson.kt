package dev.koj.monitor.contract

import kotlinx.serialization.json.Json

/** Strict JSON configuration for the contract surface. */
object ContractJson {
    /**
     * Unknown keys fail decoding. Null properties are omitted when encoding.
     */
    val strict: Json = Json {
        ignoreUnknownKeys = false
        isLenient = false
        explicitNulls = false
        encodeDefaults = true
        coerceInputValues = false
    }
}
