package dev.koj.monitor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.RadioButton
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.koj.monitor.queue.QueueStage
import dev.koj.monitor.queue.SourceImportState
import dev.koj.monitor.queue.StoredTransfer
import dev.koj.monitor.sched.MonitorScheduler
import dev.koj.monitor.sched.MonitorSyncWorker
import dev.koj.monitor.stubs.DocumentsStub
import dev.koj.monitor.stubs.KojServerStub
import dev.koj.monitor.ui.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test for each job, through the screen, the runtime and the worker as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val host = AppHost()

    @Test
    fun openingShowsTheStatusAndSchedulesTheCycle() = with(host) {
        val screen = open()
        val status = screen.text()
        listOf(
            "Paired: false, blocked: false", "Server: ", "Source media-store: permission MISSING",
            "Source saf-folder: permission MISSING", app.getString(R.string.status_saf_none),
            app.getString(R.string.status_finality_note),
        ).forEach { assertTrue(status, status.contains(it)) }
        assertTrue(status, Regex("Last cycle: \\d+").containsMatchIn(status))
        assertTrue(screen.text("sourceList").contains(app.getString(R.string.sources_empty)))
        assertTrue(screen.text("queueList").contains(app.getString(R.string.queue_empty)))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("koj-monitor-cycle").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun pairingEndsInItsOwnMessageForEachCase() = with(host) {
        val screen = open()
        assertEquals(app.getString(R.string.enter_url_first), pair(screen, newCode(), url = ""))
        assertTrue(pair(screen, "ABCD-EFGH-JKM").startsWith("the pairing code format is invalid"))
        assertTrue(pair(screen, "ABCD-EFGH-JKMN").startsWith("the pairing code is unknown"))
        val code = newCode()
        val offline = KojServerStub(0, File(recordings, "gone")).apply { close() }.baseUrl
        assertTrue(pair(screen, code, url = offline).startsWith("network unavailable during pairing"))
        assertTrue(pair(screen, code).contains("Paired: true, blocked: false"))
        assertEquals(server.baseUrl, runtime.store.setting("server-base-url"))
    }

    @Test
    fun mediaStoreRecordingsAreUploadedOnceFinal() = with(host) {
        grantAudio()
        paired()
        val small = record("call.m4a", 50_000)
        val large = record("long.m4a", (KojServerStub.PART_SIZE + 1000).toInt())
        record(".pending-1800000000-live.m4a", 10)
        open()
        val screen = open()
        val queues = runtime.store.allQueues().associateBy { it.byteSize }
        for (file in listOf(small, large)) {
            val item = queues.getValue(file.length())
            assertEquals(QueueStage.DONE, item.stage)
            assertTrue(item.receiptJson!!.contains(item.sha256))
            assertArrayEquals(file.readBytes(), server.storedObject(item.uploadId!!).readBytes())
            assertFalse(File(item.stagedPath!!).exists())
        }
        assertTrue(queues.getValue(large.length()).transfer is StoredTransfer.Multipart)
        val live = runtime.store.allSources().single { it.displayName == "live.m4a" }
        assertEquals(SourceImportState.AWAITING_SOURCE_FINALITY, live.state)
        assertTrue(screen.text("queueList").contains("DONE, 50000 bytes, 0 failures, receipt stored"))
    }

    @Test
    fun aChosenFolderIsKeptShownAndUploaded() = with(host) {
        val screen = paired()
        screen.click(R.string.choose_saf_folder_button)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The picker's result, delivered as the system does.
        MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(screen, request.requestCode, Activity.RESULT_OK, Intent().setData(DocumentsStub.treeUri()))
        assertEquals("Folder granted: ${DocumentsStub.treeUri()}", screen.text())
        assertEquals(listOf(DocumentsStub.treeUri()), app.contentResolver.persistedUriPermissions.map { it.uri })
        screen.views<RadioButton>()[1].performClick()
        val memo = record("memo.ogg", 20_000, safFolder)
        open()
        assertTrue(open().text().contains("Source saf-folder: permission GRANTED"))
        assertEquals(QueueStage.DONE, queue().stage)
        assertArrayEquals(memo.readBytes(), server.storedObject(queue().uploadId!!).readBytes())
    }

    @Test
    fun wifiOnlyHoldsUploadsUntilWifi() = with(host) {
        grantAudio()
        paired().click(R.string.wifi_only_option)
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        record("call.m4a", 1000)
        open()
        assertTrue(open().text("queueList").contains("WAITING_NETWORK"))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        open()
        assertEquals(QueueStage.DONE, queue().stage)
    }

    @Test
    fun audioAndBatteryButtons() = with(host) {
        val screen = open()
        runtime.store.setSetting("last-cycle-at", "0")
        screen.click(R.string.request_audio_button)
        val asked = shadowOf(screen).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Audio access granted: true", screen.text())
        settle(screen)
        assertNotEquals("0", runtime.store.setting("last-cycle-at"))
        screen.click(R.string.battery_settings_button)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun rePairingClearsTheCredentials() = with(host) {
        val screen = paired()
        screen.click(R.string.re_pair_button)
        assertEquals(app.getString(R.string.credentials_cleared), screen.text())
        assertFalse(runtime.tokens.paired())
    }

    @Test
    fun expiredTokenIsRefreshedAndRevokedDeviceWaitsForPairing() = with(host) {
        grantAudio()
        server.accessLifetimeSeconds = 0
        paired()
        server.accessLifetimeSeconds = 3600
        record("one.m4a", 1000)
        open()
        open()
        assertEquals(QueueStage.DONE, queue().stage)
        assertEquals(1L, runtime.tokens.snapshotOrNull()!!.generation)

        server.revoke(runtime.tokens.snapshotOrNull()!!.credentials.deviceId)
        record("two.m4a", 2000)
        open()
        val screen = open()
        assertTrue(screen.text().contains("blocked: true"))
        assertEquals(QueueStage.BLOCKED_AUTH, runtime.store.allQueues().single { it.byteSize == 2000L }.stage)
        pair(screen, newCode())
        assertEquals(QueueStage.DONE, runtime.store.allQueues().single { it.byteSize == 2000L }.stage)
    }

    @Test
    fun theWorkerRunsACycle() = with(host) {
        grantAudio()
        paired()
        record("call.m4a", 1000)
        open()
        runtime.store.setSetting("last-cycle-at", "0")
        MonitorScheduler.runNow(app)
        val work = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 30_000
        while (work.getWorkInfosByTag(MonitorSyncWorker::class.java.name).get().filter { it.periodicityInfo == null }
                .let { once -> once.isEmpty() || once.any { !it.state.isFinished } }
        ) {
            check(System.currentTimeMillis() < deadline) { "the worker did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotEquals("0", runtime.store.setting("last-cycle-at"))
        assertEquals(QueueStage.DONE, queue().stage)
    }
}
