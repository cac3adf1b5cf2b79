/*
 * Wires Room storage, encrypted credentials, source adapters, discovery and the upload engine into
 * one process-wide object that [get] builds lazily. Settings in the queue store feed several
 * lambdas: the active source, the SAF tree, the wifi-only flag and the base URL. These lambdas are
 * read each time they are called, not at construction, so a changed setting applies on the next
 * use. [runCycle] scans, promotes staged sources, drains uploads and then records the time.
 */
package dev.koj.monitor.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dev.koj.monitor.auth.AndroidKeystoreCipher
import dev.koj.monitor.auth.EncryptedCredentialPersistence
import dev.koj.monitor.auth.PairingService
import dev.koj.monitor.auth.SharedPrefsKeyValueTarget
import dev.koj.monitor.auth.TokenCoordinator
import dev.koj.monitor.core.NetworkProbe
import dev.koj.monitor.core.NetworkTransport
import dev.koj.monitor.core.SystemEpochClock
import dev.koj.monitor.discovery.DiscoveryService
import dev.koj.monitor.finality.MediaStoreSourceAdapter
import dev.koj.monitor.finality.SafSourceAdapter
import dev.koj.monitor.finality.SourceAdapter
import dev.koj.monitor.http.KojApi
import dev.koj.monitor.http.OkHttpTransport
import dev.koj.monitor.persist.AndroidMediaStoreGateway
import dev.koj.monitor.persist.AndroidSafGateway
import dev.koj.monitor.persist.MonitorDatabase
import dev.koj.monitor.persist.RoomQueueStore
import dev.koj.monitor.queue.QueueStore
import dev.koj.monitor.queue.UploadEngine
import dev.koj.monitor.staging.StagingStore
import java.io.File
import java.util.UUID

/**
 * Manual composition root. Owns the single long-lived instances of Room, the encrypted credential persistence,
 * the staging store, discovery and the upload engine, so every caller of [get] shares one
 * [dev.koj.monitor.auth.TokenCoordinator].
 */
class MonitorRuntime private constructor(private val context: Context) {

    private val clock = SystemEpochClock()
    /**
     * A fresh random id for each runtime instance, which the upload engine receives as its
     * ownerId.
     */
    private val processOwnerId: String = "owner-${UUID.randomUUID()}"

    private val database = MonitorDatabase.create(context)
    val store: QueueStore = RoomQueueStore(database, clock)
    val staging: StagingStore = StagingStore(File(context.filesDir, "staged"))

    /**
     * Credentials are kept in shared preferences, passed through the Android Keystore cipher.
     */
    private val credentialPersistence =
        EncryptedCredentialPersistence(SharedPrefsKeyValueTarget(context), AndroidKeystoreCipher())

    /** Single shared token coordinator. */
    val tokens: TokenCoordinator = TokenCoordinator(
        persistence = credentialPersistence,
        api = { api() },
        clock = clock,
        uuid = { UUID.randomUUID().toString().lowercase() },
    )

    val pairing: PairingService = PairingService(store, tokens, clock)

    private val mediaStoreGateway = AndroidMediaStoreGateway(context)
    private val safGateway = AndroidSafGateway(context)
    /**
     * These keys are the source ids that the active-source setting selects, and "media-store" is
     * the fallback. The SAF adapter reads the tree URI through a lambda, so [setSafTree] takes
     * effect without a rebuild.
     */
    val adapters: Map<String, SourceAdapter> = mapOf(
        "media-store" to MediaStoreSourceAdapter(mediaStoreGateway),
        "saf-folder" to SafSourceAdapter(safGateway) { store.setting(SAF_TREE_KEY) },
    )

    /**
     * Wi-Fi is checked before cellular, so a network that reports both reads as WIFI. No active
     * network, or no capabilities, yields NONE.
     */
    private val network: NetworkProbe = object : NetworkProbe {
        override fun current(): NetworkTransport {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork ?: return NetworkTransport.NONE
            val caps = cm.getNetworkCapabilities(active) ?: return NetworkTransport.NONE
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.CELLULAR
                else -> NetworkTransport.OTHER
            }
        }
    }

    /**
     * deviceId stays null until the token coordinator holds a snapshot with credentials.
     */
    val discovery: DiscoveryService = DiscoveryService(
        adapters = adapters,
        store = store,
        staging = staging,
        clock = clock,
        idFactory = { UUID.randomUUID().toString().lowercase() },
        deviceId = { tokens.snapshotOrNull()?.credentials?.deviceId },
        activeSource = { store.setting(ACTIVE_SOURCE_KEY) ?: "media-store" },
    )

    /**
     * wifiOnly is true only when the setting is exactly "true"; an absent or any other value means
     * false.
     */
    val engine: UploadEngine = UploadEngine(
        store = store,
        api = { api() },
        tokens = tokens,
        clock = clock,
        random = { kotlin.random.Random.nextDouble() },
        network = network,
        wifiOnly = { store.setting(WIFI_ONLY_KEY) == "true" },
        ownerId = processOwnerId,
    )

    /** Built per call so a changed `server-base-url` is picked up without a rebuild. */
    fun api(): KojApi {
        // Throws IllegalStateException when unset. Because tokens and the engine call api lazily,
        // this failure surfaces when they first need the server.
        val baseUrl = store.setting(BASE_URL_KEY) ?: error("no server base url configured")
        // Each call also builds a new OkHttpTransport.
        return KojApi(baseUrl, OkHttpTransport())
    }

    fun setSafTree(uri: String) = store.setSetting(SAF_TREE_KEY, uri)

    /** One synchronous pass: scan, promote staged sources, drain uploads, record the cycle time. */
    fun runCycle() {
        // Scan and promotion run before the drain, so work found in this cycle can upload in the
        // same pass.
        discovery.scan()
        discovery.promoteStagedSources()
        engine.drain()
        // This is written only if all three steps return without throwing.
        store.setSetting("last-cycle-at", clock.nowMillis().toString())
    }

    companion object {
        private const val SAF_TREE_KEY = "saf-tree-uri"
        private const val ACTIVE_SOURCE_KEY = "active-source"
        private const val WIFI_ONLY_KEY = "wifi-only"
        private const val BASE_URL_KEY = "server-base-url"

        /**
         * Volatile, so the unsynchronized first read sees a fully constructed instance.
         */
        @Volatile
        private var instance: MonitorRuntime? = null

        fun get(context: Context): MonitorRuntime =
            instance ?: synchronized(this) {
                // The instance is checked again under the lock, so two racing callers still build
                // only one runtime. It keeps the application context rather than the caller's,
                // possibly shorter-lived, context.
                instance ?: MonitorRuntime(context.applicationContext).also { instance = it }
            }
    }
}
