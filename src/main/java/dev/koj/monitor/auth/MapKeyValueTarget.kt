/*
 * Keeps bundle bytes in a plain mutable map; put and remove always report success, and nothing
 * outlives the instance.
 */
package dev.koj.monitor.auth

/** In-memory target. */
class MapKeyValueTarget : KeyValueTarget {
    private val map = mutableMapOf<String, ByteArray>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: ByteArray): Boolean { map[key] = value; return true }
    override fun remove(key: String): Boolean { map.remove(key); return true }
}
