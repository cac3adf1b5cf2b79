package dev.koj.monitor.auth

/** Private byte storage for the encrypted bundle. */
interface KeyValueTarget {
    /**
     * get returns null when the key is absent. put and remove report whether the write was
     * committed.
     */
    fun get(key: String): ByteArray?
    fun put(key: String, value: ByteArray): Boolean
    fun remove(key: String): Boolean
}
