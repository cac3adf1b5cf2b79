/*
 * Builds the app's one settings and status screen entirely in code: server URL and pairing code
 * fields, a choice between two source kinds, buttons for folder access, audio permission, battery
 * settings and credential reset, a Wi‑Fi-only toggle and three status text views. Each control
 * writes its value straight to runtime.store when it changes. Pairing and monitor cycles run on a
 * single background thread, so they execute one at a time in the order they were submitted.
 * Results return to the views through runOnUiThread. The folder picker and the permission request
 * report back through the two request codes in the companion object.
 */
package dev.koj.monitor.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import dev.koj.monitor.R
import dev.koj.monitor.auth.PairOutcome
import dev.koj.monitor.queue.QueueStage
import dev.koj.monitor.runtime.MonitorRuntime
import dev.koj.monitor.sched.MonitorScheduler
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private lateinit var serverInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var sourceGroup: RadioGroup
    private lateinit var wifiOnlyCheck: CheckBox
    private lateinit var statusText: TextView
    private lateinit var sourceList: TextView
    private lateinit var queueList: TextView
    /**
     * A single thread keeps a pairing attempt and the cycles that follow it in strict order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val runtime = MonitorRuntime.get(this)
        val root = ScrollView(this)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Insets are applied to the inner layout rather than the ScrollView, so the padding
        // scrolls along with the content.
        ContentInsets.apply(this, content)
        serverInput = EditText(this).apply {
            hint = getString(R.string.server_url_hint)
            // The URL saved from an earlier pairing is shown again, or an empty field if none was
            // saved.
            setText(runtime.store.setting("server-base-url").orEmpty())
        }
        codeInput = EditText(this).apply { hint = getString(R.string.pairing_code_hint) }
        content.addView(serverInput)
        content.addView(codeInput)
        content.addView(
            Button(this).apply {
                text = getString(R.string.pair_button)
                setOnClickListener { pairDevice(runtime) }
            },
        )
        sourceGroup = RadioGroup(this).apply {
            addView(
                RadioButton(this@MainActivity).apply {
                    id = View.generateViewId()
                    tag = "media-store"
                    text = getString(R.string.source_mediastore_option)
                    // With no stored setting this first option counts as selected, so a fresh
                    // install defaults to media-store.
                    isChecked = (runtime.store.setting("active-source") ?: "media-store") == "media-store"
                },
            )
            addView(
                RadioButton(this@MainActivity).apply {
                    id = View.generateViewId()
                    tag = "saf-folder"
                    text = getString(R.string.source_saf_option)
                    isChecked = runtime.store.setting("active-source") == "saf-folder"
                },
            )
            // Each button's tag holds the value that gets stored. When the selection is cleared,
            // checkedId is -1, findViewById returns null and nothing is written.
            setOnCheckedChangeListener { group, checkedId ->
                (group.findViewById<View>(checkedId)?.tag as? String)?.let {
                    runtime.store.setSetting("active-source", it)
                }
            }
        }
        content.apply {
            addView(sourceGroup)
            addView(
                Button(this@MainActivity).apply {
                    text = getString(R.string.choose_saf_folder_button)
                    setOnClickListener {
                        // The chosen tree arrives in onActivityResult. The persistable flag lets
                        // that method keep the grant across restarts.
                        startActivityForResult(
                            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                                addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
                                )
                            },
                            REQUEST_SAF_TREE,
                        )
                    }
                },
            )
            addView(
                Button(this@MainActivity).apply {
                    text = getString(R.string.request_audio_button)
                    setOnClickListener {
                        // The result is handled in onRequestPermissionsResult, which starts a
                        // fresh cycle.
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_MEDIA_AUDIO),
                            REQUEST_AUDIO_PERMISSION,
                        )
                    }
                },
            )
        }
        wifiOnlyCheck = CheckBox(this).apply {
            text = getString(R.string.wifi_only_option)
            isChecked = runtime.store.setting("wifi-only") == "true"
            // The value is stored as the string "true" or "false", the same form the line above
            // compares against.
            setOnCheckedChangeListener { _, enabled -> runtime.store.setSetting("wifi-only", enabled.toString()) }
        }
        content.addView(wifiOnlyCheck)
        content.apply {
            addView(
                Button(this@MainActivity).apply {
                    text = getString(R.string.battery_settings_button)
                    setOnClickListener {
                        // runCatching swallows the failure when no settings screen handles the
                        // intent, so the tap simply does nothing.
                        runCatching {
                            startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        }
                    }
                },
            )
            addView(
                Button(this@MainActivity).apply {
                    text = getString(R.string.re_pair_button)
                    setOnClickListener {
                        // The "cleared" message lasts only until the next render replaces
                        // statusText.
                        runtime.tokens.clear()
                        statusText.setText(R.string.credentials_cleared)
                    }
                },
            )
        }
        // statusText is created after the click listeners that use it. That is fine because no
        // click can arrive before onCreate returns.
        statusText = TextView(this).apply { withSize(14) }
        sourceList = TextView(this).apply { withSize(13) }
        queueList = TextView(this).apply { withSize(13) }
        content.addView(statusText)
        content.addView(sourceList)
        content.addView(queueList)
        root.addView(content)
        setContentView(root)
        // Background scheduling is registered, and then a first cycle runs at once to fill the
        // views.
        MonitorScheduler.ensure(this)
        runCycle(runtime)
    }

    private fun TextView.withSize(size: Int) {
        textSize = size.toFloat()
    }

    private fun pairDevice(runtime: MonitorRuntime) {
        // The URL is trimmed and saved before any network call, so it persists even if pairing
        // fails; the code is sent exactly as typed.
        val base = serverInput.text.toString().trim()
        if (base.isEmpty()) {
            statusText.setText(R.string.enter_url_first)
            return
        }
        runtime.store.setSetting("server-base-url", base)
        statusText.setText(R.string.pairing_in_progress)
        val code = codeInput.text.toString()
        // The pairing request runs on the worker thread; only the view update goes back to the UI
        // thread.
        executor.execute {
            val outcome =
                runtime.pairing
                    .pair(runtime.api(), code, getString(R.string.device_default_name))
            runOnUiThread {
                statusText.text = when (outcome) {
                    is PairOutcome.Paired -> getString(R.string.paired_success)
                    is PairOutcome.Failed -> outcome.reason
                }
                // A successful pairing queues a cycle, which runs after this task on the same
                // executor.
                if (outcome is PairOutcome.Paired) runCycle(runtime)
            }
        }
    }

    /**
     * The render follows the cycle on the same thread, so it always shows that cycle's results.
     */
    private fun runCycle(runtime: MonitorRuntime) {
        executor.execute {
            runtime.runCycle()
            render(runtime)
        }
    }

    private fun render(runtime: MonitorRuntime) {
        // Both lists are read on the worker thread; inside runOnUiThread only token state and
        // settings are read.
        val sources = runtime.store.allSources()
        val queues = runtime.store.allQueues()
        runOnUiThread {
            statusText.text = buildString {
                appendLine(
                    getString(
                        R.string.status_paired_line,
                        runtime.tokens.paired().toString(),
                        runtime.tokens.blocked().toString(),
                    ),
                )
                appendLine(
                    getString(
                        R.string.status_last_cycle,
                        runtime.store.setting("last-cycle-at") ?: getString(R.string.never),
                    ),
                )
                appendLine(getString(R.string.status_server, runtime.store.setting("server-base-url").orEmpty()))
                appendLine(runtime.adapters.entries.joinToString("\n") { (kind, adapter) ->
                    getString(R.string.adapter_permission_line, kind, adapter.permissionState().toString())
                })
                if (runtime.store.setting("saf-tree-uri") == null) {
                    appendLine(getString(R.string.status_saf_none))
                }
                appendLine(getString(R.string.status_finality_note))
            }
            sourceList.text = buildString {
                appendLine(getString(R.string.sources_header))
                if (sources.isEmpty()) appendLine(getString(R.string.sources_empty))
                // Only the last 30 rows are listed; the empty message appears only when there are
                // no sources at all.
                sources.takeLast(30).forEach { source ->
                    appendLine(
                        getString(
                            R.string.source_row,
                            source.displayName ?: source.uri,
                            source.state.toString(),
                            source.verdict?.toString() ?: "-",
                        ),
                    )
                    source.explanation?.let { appendLine("  $it") }
                }
            }
            queueList.text = buildString {
                appendLine(getString(R.string.queue_header))
                if (queues.isEmpty()) appendLine(getString(R.string.queue_empty))
                // The same cap of 30 rows applies to queue items.
                queues.takeLast(30).forEach { item ->
                    appendLine(
                        getString(
                            R.string.queue_row,
                            item.stage,
                            item.byteSize,
                            item.failures.toString(),
                            getString(if (item.receiptJson != null) R.string.receipt_stored else R.string.receipt_none),
                        ),
                    )
                    item.errorText?.let { appendLine("  $it") }
                }
                // This is the last DONE item in the order allQueues returns, not necessarily the
                // one with the latest timestamp.
                val last = queues.lastOrNull { it.stage == QueueStage.DONE }?.updatedAtMillis
                appendLine(
                    getString(
                        R.string.queue_last_upload,
                        last?.let { DateUtils.formatDateTime(this@MainActivity, it, 0) }
                            ?: getString(R.string.never),
                    ),
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled picker are ignored.
        if (requestCode != REQUEST_SAF_TREE || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Taking the persistable read grant lets the tree stay readable after the app restarts.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        MonitorRuntime.get(this).setSafTree(uri.toString())
        // The URI is decoded only for display; the encoded form is what gets stored.
        statusText.text = getString(R.string.saf_granted, Uri.decode(uri.toString()))
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            statusText.text = getString(
                R.string.audio_access_result,
                (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED).toString(),
            )
            // A cycle runs whether or not access was granted, so the adapter permission lines are
            // refreshed either way.
            runCycle(MonitorRuntime.get(this))
        }
    }

    private companion object {
        const val REQUEST_SAF_TREE = 4101
        const val REQUEST_AUDIO_PERMISSION = 4102
    }
}
