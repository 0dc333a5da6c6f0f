/*
 * Provides asynchronous file logging: callers enqueue entries through the level methods, and a
 * single daemon thread drains the queue every 100 ms and appends formatted lines to a per-day file
 * under the user's home directory. Messages and stack traces pass through credential redaction
 * before they are written. The lock-free queue and an atomic counter are shared between callers
 * and the worker, and the counter caps the backlog. After each write, the current day's file is
 * rotated once it exceeds the size limit.
 */
package com.obdadex.iptvstream.desktop.util

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

object AppLogger {
    /**
     * Size threshold in bytes (5 MiB) above which the current day's file is renamed aside.
     */
    private const val MAX_LOG_SIZE = 5 * 1024 * 1024
    private const val MAX_LOG_FILES = 3
    // Upper bound on queue depth so a stalled worker cannot grow the heap unbounded
    private const val MAX_QUEUED_ENTRIES = 2000

    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    /**
     * Tracks the queue depth separately because ConcurrentLinkedQueue.size() walks the whole
     * queue; it is changed only alongside successful offer and poll calls.
     */
    private val queuedCount = AtomicInteger(0)
    private val isLogging = AtomicBoolean(false)
    /**
     * The log directory; the dated files live inside it.
     */
    private val logDir = File(System.getProperty("user.home"), ".obdadex_iptv/logs")

    // Minimum level that gets written; can be overridden with the system property
    // "obdadex.logLevel" (e.g. "obdadex.logLevel=ERROR").
    @Volatile
    var minLevel: LogLevel = LogLevel.DEBUG

    // URL / parameter scrubbing: strips userinfo (user:password@host) and common
    // query-string credentials from messages before they are persisted.
    private val userInfoPattern = Regex("(?i)(https?://)[^\\s/?#@]+:[^\\s/?#@]+@")
    private val credentialParamPattern =
        Regex("(?i)([?&](?:password|passwd|pwd|pass|username|user)=)[^&\\s\"']+")

    init {
        // An unrecognised level name makes valueOf throw, and runCatching swallows it, so the
        // DEBUG default stays.
        System.getProperty("obdadex.logLevel")?.let { value ->
            runCatching { minLevel = LogLevel.valueOf(value.trim().uppercase()) }
        }
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        startLoggingThread()
    }

    private fun redactCredentials(text: String): String {
        var out = userInfoPattern.replace(text, "$1***:***@")
        out = credentialParamPattern.replace(out, "$1***")
        return out
    }

    private fun startLoggingThread() {
        // The compareAndSet ensures that repeated calls start at most one worker thread.
        if (isLogging.compareAndSet(false, true)) {
            thread(
                start = true,
                isDaemon = true,
                name = "AppLogger-Thread",
            ) {
                while (isLogging.get()) {
                    try {
                        processLogQueue()
                        Thread.sleep(100)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun processLogQueue() {
        val logFile = getCurrentLogFile()
        val entries = buildList {
            // Each pass writes at most 100 entries, so a large backlog drains over several 100 ms
            // cycles.
            while (logQueue.isNotEmpty() && size < 100) {
                logQueue.poll()?.also { queuedCount.decrementAndGet() }?.let { add(it) }
            }
        }

        if (entries.isNotEmpty()) {
            try {
                logFile.appendText(entries.joinToString("\n") {
                     formatLogEntry(it)
                } + "\n")

                rotateLogsIfNeeded()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getCurrentLogFile(): File {
        // One file per calendar day in local time, so entries written after midnight go to a new
        // file.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateStr = dateFormat.format(Date())
        return File(logDir, "obdadex-$dateStr.log")
    }

    private fun formatLogEntry(entry: LogEntry): String {
        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        val timeStr = timeFormat.format(Date(entry.timestamp))
        // Redact the serialized exception too, since the stack trace may contain credentialed URLs
        val throwableStr = entry.throwable?.let {"\n${redactCredentials(getStackTrace(it))}" } ?: ""
        // The message was already redacted in enqueue, so only the stack trace is redacted here.
        return "[$timeStr] [${entry.level.name}] [${entry.tag}] ${entry.message}$throwableStr"
    }

    private fun getStackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        return sw.toString()
    }

    private fun rotateLogsIfNeeded() {
        val logFile = getCurrentLogFile()
        if (logFile.length() > MAX_LOG_SIZE) {
            // The listing includes the live file and earlier rotated files, sorted newest first.
            val files = this.logDir.listFiles()
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()

            if (files.size >= MAX_LOG_FILES) {
                // Keeps the two newest files and deletes the rest; with 5 files, 3 are deleted
                // before the live file is renamed.
                files.drop(MAX_LOG_FILES - 1).forEach { it.delete() }
            }

            // Appends the epoch-millisecond time to the name, so the next write recreates a fresh
            // dated file.
            logFile.renameTo(File(this.logDir, "${logFile.nameWithoutExtension}-${System.currentTimeMillis()}.${logFile.extension}"))
        }
    }

    private fun enqueue(
        level: LogLevel,
        tag: String,
        message: String,
        throwable: Throwable? = null,
    ) {
        // Drop entries below the configured minimum level
        if (level.ordinal < minLevel.ordinal) return
        // Bound queue growth; drop oldest entries if limit reached
        while (queuedCount.get() >= MAX_QUEUED_ENTRIES) {
            // Evicts the oldest entries until there is room, and stops if another thread has
            // already emptied the queue.
            logQueue.poll()?.also { queuedCount.decrementAndGet() } ?: break
        }
        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = redactCredentials(message),
            throwable = throwable,
        )
        // The entry is counted only after a successful offer, so the counter stays aligned with
        // the queue.
        if (logQueue.offer(entry)) {
            queuedCount.incrementAndGet()
        }
    }

    fun v(tag: String, message: String) = enqueue(LogLevel.VERBOSE, tag, message)

    fun d(tag: String, message: String) = enqueue(LogLevel.DEBUG, tag, message)

    fun i(tag: String, message: String) = enqueue(LogLevel.INFO, tag, message)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        enqueue(LogLevel.WARNING, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        enqueue(LogLevel.ERROR, tag, message, throwable)
        // Also print the exception to stderr
        throwable?.printStackTrace()
    }

    fun getRecentLogs(lines: Int = 100): List<String> {
        // Reads only today's live file, so lines that were already rotated away are not returned.
        val logFile = getCurrentLogFile()
        return if (!logFile.exists()) {
            emptyList()
        } else {
            try {
                logFile.readLines().takeLast(lines)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    fun clearLogs() {
        logDir.listFiles()?.forEach { it.delete() }
    }

    fun shutdown() {
        // Stops the worker loop, then writes the queued entries, 100 a batch, on the caller's
        // thread.
        isLogging.set(false)
        while (logQueue.isNotEmpty()) processLogQueue()
    }

    private data class LogEntry(
        val timestamp: Long,
        val level: LogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null,
    )

    enum class LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }
}
