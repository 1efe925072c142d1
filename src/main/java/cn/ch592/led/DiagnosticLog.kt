/*
 * Keeps a bounded in-memory diagnostic log for this process, mirrors it to a file on a background
 * thread, and keeps the previous session's saved text for export. Call initialize once before
 * logging so that entries are written to disk. It turns any leftover current file into the
 * previous session. record sanitizes and appends each entry and trims the log. It then coalesces
 * one pending file write and one delayed main-thread listener callback. All shared fields are
 * guarded by this object's monitor.
 */
package cn.ch592.led

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.InputStreamReader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Redacted diagnostics log. It intentionally records only this app's session and BLE state.
 */
object DiagnosticLog {
    /**
     * These are trigger limits only; once either is passed, record trims down to 300 entries and
     * 30,000 characters.
     */
    private const val MAX_ENTRIES = 400
    private const val MAX_SESSION_CHARS = 40_000
    private const val MAX_DETAIL_CHARS = 1_200

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS XXX")
    /**
     * Matches six colon-separated hex pairs in any case; sanitize keeps only the last five
     * characters, e.g. "AA:BB".
     */
    private val macAddress = Regex("""(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}""")
    /**
     * Oldest first; entryChars holds the total entry length plus one newline per entry.
     */
    private val entries = ArrayDeque<String>()
    private val listeners = linkedSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so file writes never overlap and never keep the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { task ->
        Thread(task, "CH592-diagnostics").apply { isDaemon = true }
    }
    private val sessionId = UUID.randomUUID().toString().take(8)
    /**
     * Baseline for the +Nms offsets; elapsedRealtime is unaffected by wall-clock changes.
     */
    private val sessionStart = SystemClock.elapsedRealtime()

    private var initialized = false
    private var currentFile: File? = null
    private var previousSession = ""
    private var sessionHeader = ""
    private var storageWarning: String? = null
    private var entryChars = 0
    /**
     * True while a writer task is queued or running, so at most one is pending.
     */
    private var writeScheduled = false
    private var notifyScheduled = false
    /**
     * Bumped by every record; the writer compares it to detect entries added during a write.
     */
    private var revision = 0L

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        // Set before the work below, so a failed setup is never retried.
        initialized = true
        val app = context.applicationContext
        val packageInfo = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0)
        }.getOrNull()
        val version = packageInfo?.let {
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                it.versionCode.toLong()
            }
            "${it.versionName} ($code)"
        } ?: "unavailable"
        sessionHeader = """
            CH592 LED 连接诊断
            Session: $sessionId
            Started: ${timestamp()}
            App: ${app.packageName} $version
            Phone: ${Build.MANUFACTURER} ${Build.MODEL}
            Android: ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}
            Timezone: ${ZoneId.systemDefault().id}
            Scope: 本应用 BLE、权限与生命周期；设备地址只保留末两段；不包含手机序列号或位置。
        """.trimIndent()
        runCatching {
            val directory = File(app.filesDir, "diagnostics")
            check(directory.isDirectory || directory.mkdirs()) {
                "cannot create diagnostics directory"
            }
            val current = File(directory, "current.txt")
            val previous = File(directory, "previous.txt")
            // A surviving current.txt, or its AtomicFile backup, holds the last process's log; it
            // becomes previousSession and is saved as previous.txt.
            val abnormalRotation = current.isFile || File(directory, "current.txt.bak").isFile
            if (abnormalRotation) {
                previousSession = readBounded(current)
                writeAtomic(previous, previousSession)
            } else if (previous.isFile) {
                previousSession = readBounded(previous)
            }
            currentFile = current
        }.onFailure {
            storageWarning = "日志文件不可用：${it.javaClass.simpleName}；本次仍可复制或分享。"
        }
        record("session.start", "session=$sessionId; previousSession=${previousSession.isNotEmpty()}")
    }

    @Synchronized
    fun record(event: String, detail: String) {
        val safeEvent = sanitize(event).take(64)
        val safeDetail = sanitize(detail).take(MAX_DETAIL_CHARS)
        val elapsed = SystemClock.elapsedRealtime() - sessionStart
        val entry = "${timestamp()} +${elapsed}ms [$safeEvent] $safeDetail"
        entries.addLast(entry)
        // The +1 counts the newline that joins entries in currentText.
        entryChars += entry.length + 1
        // Once a limit is exceeded, trim well below it so trimming does not run on every entry.
        if (entries.size > MAX_ENTRIES || entryChars > MAX_SESSION_CHARS) {
            // Example: the 401st entry exceeds MAX_ENTRIES, and this loop drops the 101 oldest
            // entries (more if characters still exceed 30,000).
            while (entries.size > 300 || entryChars > 30_000) {
                entryChars -= entries.removeFirst().length + 1
            }
        }
        revision++
        Log.i("CH592Diagnostics", "[$sessionId] $entry")
        scheduleWrite()
        scheduleNotify()
    }

    @Synchronized
    fun recentText(): String = entries.takeLast(8).joinToString("\n")

    @Synchronized
    fun exportText(): String = buildString {
        append(currentText())
        storageWarning?.let { append("\n\n").append(it) }
        if (previousSession.isNotEmpty()) {
            append("\n\n========== 上一进程会话（可能因退出或权限撤销而结束） ==========\n")
            append(previousSession)
        }
    }

    @Synchronized
    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    @Synchronized
    fun removeListener(listener: () -> Unit) {
        listeners -= listener
    }

    /**
     * Callers hold the monitor; the header is empty if initialize has not run.
     */
    private fun currentText(): String = buildString {
        append(sessionHeader)
        append("\n\n")
        append(entries.joinToString("\n"))
        append('\n')
    }

    private fun timestamp(): String =
        timeFormat.withZone(ZoneId.systemDefault()).format(Instant.now())

    private fun sanitize(value: String): String =
        value.replace('\n', ' ')
            .replace('\r', ' ')
            .replace(macAddress) { "**:**:**:**:${it.value.takeLast(5)}" }

    /**
     * Reads at most 44,000 characters; longer files are silently truncated.
     */
    private fun readBounded(file: File): String =
        InputStreamReader(AtomicFile(file).openRead(), Charsets.UTF_8).use {
            val buffer = CharArray(MAX_SESSION_CHARS + 4_000)
            var offset = 0
            while (offset < buffer.size) {
                val count = it.read(buffer, offset, buffer.size - offset)
                if (count < 0) break
                offset += count
            }
            String(buffer, 0, offset)
        }

    private fun scheduleWrite() {
        val file = currentFile ?: return
        if (writeScheduled) return
        writeScheduled = true
        // Snapshot under the lock, write outside it so record never waits on I/O; repeat until no
        // new revision arrived during a write.
        writer.execute {
            while (true) {
                val snapshot: String
                val saved: Long
                synchronized(this@DiagnosticLog) {
                    snapshot = currentText()
                    saved = revision
                }
                try {
                    writeAtomic(file, snapshot)
                } catch (exception: Exception) {
                    synchronized(this@DiagnosticLog) {
                        storageWarning =
                            "日志文件写入失败：${exception.javaClass.simpleName}；本次仍可复制或分享。"
                        // Clearing the flag lets the next record queue a fresh attempt.
                        writeScheduled = false
                    }
                    return@execute
                }
                synchronized(this@DiagnosticLog) {
                    // Checking revision and clearing the flag in one locked step means any later
                    // record sees the flag false and schedules again.
                    if (revision == saved) {
                        writeScheduled = false
                        return@execute
                    }
                }
            }
        }
    }

    private fun writeAtomic(file: File, text: String) {
        // finishWrite commits via rename; failWrite discards the partial file, so readers see old
        // or new text only.
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
        } catch (exception: Exception) {
            atomic.failWrite(output)
            throw exception
        }
    }

    private fun scheduleNotify() {
        // With no listeners nothing is posted, and entries recorded meanwhile trigger no later
        // callback.
        if (notifyScheduled || listeners.isEmpty()) return
        notifyScheduled = true
        // Bursts of records within 150 ms yield a single main-thread callback.
        main.postDelayed({
            val snapshot: List<() -> Unit>
            synchronized(this) {
                notifyScheduled = false
                snapshot = listeners.toList()
            }
            // Invoked on a copy outside the lock, so listeners may add, remove or call record
            // without modifying the set mid-iteration.
            snapshot.forEach { it() }
        }, 150L)
    }
}
