package dev.koj.monitor

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.koj.monitor.auth.ConfirmedEnvelopeLedger
import dev.koj.monitor.contract.PairingCreateRequestDto
import dev.koj.monitor.queue.QueueRecord
import dev.koj.monitor.runtime.MonitorRuntime
import dev.koj.monitor.stubs.AndroidKeyStoreStub
import dev.koj.monitor.stubs.DocumentsStub
import dev.koj.monitor.stubs.KojServerStub
import dev.koj.monitor.stubs.MediaStoreStub
import dev.koj.monitor.ui.MainActivity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part for the job tests, as a JUnit rule: a fresh process state (the runtime and ledger
 * singletons), the device stand-ins, a Wi-Fi network, WorkManager, and the koj server stand-in.
 */
class AppHost : ExternalResource() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: KojServerStub
    lateinit var recordings: File
    lateinit var safFolder: File
    val runtime: MonitorRuntime get() = MonitorRuntime.get(app)

    override fun before() {
        MonitorRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ConfirmedEnvelopeLedger.forgetForTests()
        AndroidKeyStoreStub.install()
        val temp = Files.createTempDirectory("koj-host").toFile()
        recordings = File(temp, "media/Recordings").apply { mkdirs() }
        safFolder = File(temp, "saf").apply { mkdirs() }
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media").root = File(temp, "media")
        Robolectric.setupContentProvider(DocumentsStub::class.java, DocumentsStub.AUTHORITY).root = safFolder
        network(NetworkCapabilities.TRANSPORT_WIFI)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = KojServerStub(0, File(temp, "server"))
    }

    override fun after() = server.close()

    fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun grantAudio() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    fun newCode(): String = server.createPairing(PairingCreateRequestDto("android", "test phone")).code

    /** Opens the app, as a user does; opening runs one cycle. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

    /** Waits until the screen's queued work (pairing, cycles and what they post) is done. */
    fun settle(activity: MainActivity) {
        val executor = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }
            .get(activity) as ExecutorService
        repeat(3) {
            executor.submit {}.get(60, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Pairs through the screen with [code] and returns what the status line says. */
    fun pair(activity: MainActivity, code: String, url: String = server.baseUrl): String {
        val (serverInput, codeInput) = activity.views<EditText>()
        serverInput.setText(url)
        codeInput.setText(code)
        activity.click(R.string.pair_button)
        return activity.text()
    }

    fun paired(): MainActivity = open().also { pair(it, newCode()) }

    fun record(name: String, bytes: Int, folder: File = recordings): File =
        File(folder, name).apply { writeBytes(ByteArray(bytes) { (it * 31 + bytes).toByte() }) }

    fun queue(): QueueRecord = runtime.store.allQueues().single()

    fun MainActivity.click(text: Int) {
        views<TextView>().first { it.text.toString() == getString(text) }.performClick()
        settle(this)
    }

    /** The text of one of the screen's text fields: statusText, sourceList or queueList. */
    fun MainActivity.text(field: String = "statusText"): String =
        (MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as TextView).text.toString()

    inline fun <reified T : View> MainActivity.views(): List<T> = all(window.decorView).filterIsInstance<T>()

    fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
}
