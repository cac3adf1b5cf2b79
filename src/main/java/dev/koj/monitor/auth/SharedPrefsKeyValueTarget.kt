/*
 * Stores bundle bytes as Base64 strings in a private SharedPreferences file. Writes use commit(),
 * so put and remove block and return whether the write reached disk.
 */
package dev.koj.monitor.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/** Private app storage holding the encrypted bundle (base64). */
class SharedPrefsKeyValueTarget(context: Context) : KeyValueTarget {
    private val prefs: SharedPreferences = context.getSharedPreferences("koj_monitor_tokens", Context.MODE_PRIVATE)

    /**
     * A missing key yields null rather than an empty array.
     */
    override fun get(key: String): ByteArray? =
        prefs.getString(key, null)?.let { Base64.getDecoder().decode(it) }

    override fun put(key: String, value: ByteArray): Boolean =
        prefs.edit().putString(key, Base64.getEncoder().encodeToString(value)).commit()

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()
}
