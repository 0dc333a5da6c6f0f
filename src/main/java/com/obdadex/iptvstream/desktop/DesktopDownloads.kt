/*
 * Tracks media downloads in a Compose state map keyed by URL, so the UI recomposes as tasks
 * change. start() turns HLS/DASH playlist URLs into failed tasks, picks a file name that does not
 * overwrite an existing file, then streams the response on an IO coroutine while updating the
 * task's observable fields. cancel() sets the task to CANCELLED and aborts its OkHttp call, and
 * the copy loop stops once the state leaves RUNNING. dismiss(), downloadedFiles() and formatSize()
 * support listing the finished downloads.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obdadex.iptvstream.desktop.util.desktopAppStrings

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 桌面端下载中心：直链（MP4/TS/MKV…）用 OkHttp 流式下载，
 * 实时进度/速度；M3U8/MPD 不支持，直接标记为失败。
 */
object DesktopDownloads {

    /**
     * Each field is Compose state, so writes made by the download coroutine are seen by
     * composables that read them.
     */
    class Task(val url: String, val title: String, val target: File) {
        var progress by mutableFloatStateOf(0f) // 0..1，仅在已知总大小时更新
        var doneBytes by mutableLongStateOf(0L)
        /**
         * A value of -1 means the size is unknown, which is what OkHttp's contentLength() returns
         * when no length is known.
         */
        var totalBytes by mutableLongStateOf(-1L)
        var speedText by mutableStateOf("")
        var state by mutableStateOf(State.RUNNING)
        var error by mutableStateOf("")
        /**
         * This is assigned once the request is built, so cancel() can abort a blocking read.
         */
        var call: Call? = null
    }

    enum class State { RUNNING, DONE, FAILED, CANCELLED }

    // 单例持有任务
    val tasks = mutableStateMapOf<String, Task>()

    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(4, 5, TimeUnit.MINUTES))
            .build()
    }

    fun task(url: String): Task? = tasks[url]

    fun start(url: String, title: String, dir: File): Task {
        // A running task for the same URL is returned as is, while a finished or failed task is
        // replaced.
        tasks[url]?.let { if (it.state == State.RUNNING) return it }
        val strings = desktopAppStrings()   // 任务标题/错误用当前语言字符串
        // The query and fragment are stripped, so "a/b.m3u8?t=1#x" still counts as a playlist.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        val isHls = path.endsWith(".m3u8") || path.endsWith(".mpd")
        if (isHls) {
            // HLS/DASH 不支持直接下载
            val task = Task(url, title, File(dir, title))
            task.state = State.FAILED
            task.error = strings.downloadHlsUnsupported
            tasks[url] = task
            return task
        }
        // For example, "v/movie.mkv?x=1" gives "mkv", but "host.com/video" yields "com/video",
        // which fails the 2–5 alphanumeric check and falls back to "mp4".
        val ext = url.substringBefore('?').substringAfterLast('.', "mp4").let {
            if (it.matches(Regex("[a-zA-Z0-9]{2,5}"))) it else "mp4"
        }
        // Characters that Windows forbids in file names become spaces, and a blank result uses the
        // localized content label.
        val safe = title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifBlank { strings.contentLabel }
        var target = File(dir, "$safe.$ext")
        var n = 2
        // If "Film.mp4" exists the name tries "Film (2).mp4", then "Film (3).mp4", and so on.
        // A name that a running task writes to counts as taken too.
        while (target.exists() || tasks.values.any { it.target == target && it.state == State.RUNNING }) { target = File(dir, "$safe ($n).$ext"); n++ }

        val task = Task(url, title, target)
        // The task is registered before the coroutine starts, so the caller and the UI see it at
        // once.
        tasks[url] = task

        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                dir.mkdirs()
                val call = httpClient.newCall(Request.Builder().url(url).build()).also { task.call = it }
                call.execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body ?: error(strings.errorEmptyBody)
                    task.totalBytes = body.contentLength()
                    val started = System.nanoTime()
                    body.byteStream().use { input ->
                        target.outputStream().use { out ->
                            val buf = ByteArray(256 * 1024)
                            var read = 0
                            // The state is checked before every read so that a cancel stops the
                            // copy, and also() captures the read count because an assignment is
                            // not an expression in Kotlin.
                            while (task.state == State.RUNNING && input.read(buf).also { read = it } != -1) {
                                out.write(buf, 0, read)
                                task.doneBytes += read
                                // When the size is unknown, progress stays at 0.
                                if (task.totalBytes > 0) task.progress = task.doneBytes.toFloat() / task.totalBytes
                                val elapsed = (System.nanoTime() - started) / 1e9
                                // Speed is the average since the start, shown only after 1.5 s;
                                // for example, 30 MiB in 2 s gives 15.0.
                                if (elapsed > 1.5) {
                                    val mbps = (task.doneBytes / 1048576.0) / elapsed
                                    task.speedText = strings.downloadSpeedFmt.format(Locale.US, mbps)
                                }
                            }
                        }
                    }
                }
            }.onSuccess {
                // A loop ended by cancel also lands here, so only a task that is still running
                // becomes DONE.
                if (task.state == State.RUNNING) task.state = State.DONE
            }.onFailure { e ->
                if (task.state != State.CANCELLED) {
                    // Errors caused by cancel's call.cancel() must not turn CANCELLED into FAILED.
                    task.state = State.FAILED
                    task.error = e.message ?: strings.errorUnknown
                }
            }
            // 失败/取消删不完整文件
            if (task.state != State.DONE) {
                // A file whose length equals the full size is kept; when totalBytes is -1, any
                // leftover file is deleted.
                runCatching { if (target.exists() && target.length() != task.totalBytes) target.delete() }
            }
        }
        return task
    }

    fun cancel(url: String) {
        val t = tasks[url] ?: return
        // The state is set before cancelling the call, so the loop and onFailure already see
        // CANCELLED.
        if (t.state == State.RUNNING) { t.state = State.CANCELLED; t.call?.cancel() }
    }

    /**
     * A running task cannot be dismissed; it has to be cancelled first.
     */
    fun dismiss(url: String) { tasks[url]?.let { if (it.state != State.RUNNING) tasks.remove(url) } }

    private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "ts", "m2ts", "webm", "m4v")

    /**
     * Files are listed newest first, and a null from listFiles() becomes an empty list.
     */
    fun downloadedFiles(dir: File): List<File> = dir.listFiles { f ->
        f.isFile && f.extension.lowercase() in VIDEO_EXTENSIONS
    }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /**
     * Sizes use binary units, so 1,572,864 bytes gives "1.5 MB" and 1,073,741,824 bytes gives
     * "1.00 GB".
     */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
        bytes >= 1024L -> "%.0f KB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes B"
    }
}
