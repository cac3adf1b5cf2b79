package dev.koj.monitor.example

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import dev.koj.monitor.stubs.AndroidKeyStoreStub
import dev.koj.monitor.stubs.DocumentsStub
import dev.koj.monitor.stubs.MediaStoreStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's start, not a test: Robolectric is the host, and this does the host's part and no more.
 * It installs the keystore stand-in, registers the media store stand-in over the folder given by
 * -Dkoj.media (recordings under its Recordings/ folder) and the documents stand-in over -Dkoj.saf,
 * reports a Wi-Fi network, lets the user's "allow audio access" stand, starts androidx.startup's
 * InitializationProvider as a device does at launch, launches the manifest's launcher activity,
 * waits for the first cycle and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStub.install()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media").root = File(System.getProperty("koj.media", "target/koj-media"))
        Robolectric.setupContentProvider(DocumentsStub::class.java, DocumentsStub.AUTHORITY).root = File(System.getProperty("koj.saf", "target/koj-saf"))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get()
        val deadline = System.currentTimeMillis() + 60_000
        var shown: List<String>
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            shown = texts(screen.findViewById<View>(android.R.id.content)!!).filter { it !is Button && it !is EditText }.map { it.text.toString() }
        } while (shown.none { Regex("Last cycle: \\d").containsMatchIn(it) } && System.currentTimeMillis() < deadline)
        println(shown.joinToString("\n"))
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
