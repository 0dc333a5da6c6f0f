/*
 * Decides from a channel map (Xtream JSON fields or M3U attributes) whether recorded programs can
 * be replayed, and builds the replay URL for an EPG program. buildCatchupUrl tries an Xtream
 * timeshift URL first and falls back to an M3U utc/lutc URL. Reminders are stored as one JSON list
 * under a single settings key, and every change rewrites the whole list. checkDue must be polled:
 * each due reminder fires once per process through firedReminder and a desktop notification.
 */
package com.obdadex.iptvstream.desktop.catchup

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.epg.EpgProgram
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.Type
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Catch-up / archive URL building and EPG reminders for the desktop client.
 */
object DesktopCatchup {

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson deserializes EpgReminder objects
     * instead of plain maps.
     */
    private val reminderListType: Type = object : TypeToken<List<EpgReminder>>() {}.type
    private const val SETTINGS_KEY = "epgReminders"

    /** tv_archive from Xtream JSON-as-Map (Boolean, Number, or String). */
    private fun tvArchiveEnabled(channel: Map<String, Any?>): Boolean =
        when (val ta = channel["tv_archive"]) {
            null -> false
            is Boolean -> ta
            is Number -> ta.toInt() != 0
            else -> ta.toString().trim().lowercase() in setOf("1", "true", "yes", "on")
        }

    /**
     * A disabled archive gives 0. Numeric strings go through Double, so "3.0" becomes 3,
     * unparsable text becomes 0 and negative values are clamped to 0.
     */
    fun xtreamArchiveDays(channel: Map<String, Any?>): Int {
        if (!tvArchiveEnabled(channel)) return 0
        val d = channel["tv_archive_duration"]
        val raw = when (d) {
            is Number -> d.toInt()
            null -> 0
            else -> d.toString().toDoubleOrNull()?.toInt() ?: 0
        }
        return raw.coerceAtLeast(0)
    }

    fun isXtreamArchiveChannel(channel: Map<String, Any?>): Boolean =
        tvArchiveEnabled(channel)

    fun m3uCatchupType(channel: Map<String, Any?>): String =
        channel["catchup"]?.toString()?.trim()?.lowercase() ?: ""

    fun isCatchupChannel(channel: Map<String, Any?>): Boolean =
        isXtreamArchiveChannel(channel) || m3uCatchupType(channel).isNotBlank()

    fun archiveCovers(channel: Map<String, Any?>, startMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        val days = xtreamArchiveDays(channel)
        // Zero days (archive off or no duration) is treated as unlimited coverage. For 7 days the
        // window is 604,800,000 ms plus a 1,800,000 ms (30 minute) grace.
        if (days <= 0) return true
        return (nowMs - startMs) <= days * 86_400_000L + 30 * 60_000L
    }

    fun buildXtreamTimeshiftUrl(
        server: String,
        username: String,
        password: String,
        streamId: String,
        program: EpgProgram
    ): String? {
        val base = UrlNormalizer.normalizeServerUrl(server).trimEnd('/')
        val sid = UrlNormalizer.normalizeXtreamId(streamId)
        if (base.isBlank() || sid.isBlank()) return null
        // The start goes to the minute (yyyy-MM-dd:HH-mm), in the local zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getDefault() }
        val start = fmt.format(Date(program.startEpochMs))
        // A zero or negative duration becomes 1 minute, so the query always carries a positive
        // value.
        val duration = program.durationMinutes.coerceAtLeast(1)
        // Encoding keeps characters such as & or spaces in credentials from splitting the query
        // string.
        val user = URLEncoder.encode(username, "UTF-8")
        val pass = URLEncoder.encode(password, "UTF-8")
        return "$base/timeshift.php?username=$user&password=$pass&stream=$sid&start=$start&duration=$duration"
    }

    fun buildM3uCatchupUrl(channel: Map<String, Any?>, program: EpgProgram): String? {
        val type = m3uCatchupType(channel)
        if (type.isBlank()) return null
        val base = channel["direct_url"]?.toString()?.trim().orEmpty()
        if (base.isBlank()) return null
        // Both values are in seconds, so a one-hour program gives lutc=3600.
        val utc = program.startEpochMs / 1000
        val lutc = (program.endEpochMs - program.startEpochMs) / 1000
        // A program whose end is not after its start has no usable length, so no URL is built.
        if (lutc <= 0) return null
        // Appends to an existing query instead of opening a second one.
        val sep = if (base.contains('?')) "&" else "?"
        return "$base${sep}utc=$utc&lutc=$lutc"
    }

    fun buildCatchupUrl(
        channel: Map<String, Any?>,
        credentials: List<String>,
        program: EpgProgram
    ): String? {
        // Credentials are read positionally as server, username, password. If the Xtream URL
        // cannot be built, control falls through to the M3U path.
        if (isXtreamArchiveChannel(channel) && credentials.size >= 3) {
            val streamId = UrlNormalizer.normalizeXtreamId(channel["stream_id"])
            buildXtreamTimeshiftUrl(credentials[0], credentials[1], credentials[2], streamId, program)
                ?.let { return it }
        }
        if (m3uCatchupType(channel).isNotBlank()) {
            buildM3uCatchupUrl(channel, program)?.let { return it }
        }
        return null
    }

    fun isReplayable(program: EpgProgram, nowMs: Long = System.currentTimeMillis()): Boolean =
        program.startEpochMs <= nowMs

    /**
     * Uses stream id, then direct URL, then name. The result is empty when all three are blank.
     */
    fun channelKey(channel: Map<String, Any?>): String {
        val sid = UrlNormalizer.normalizeXtreamId(channel["stream_id"])
        return sid.ifBlank { channel["direct_url"]?.toString().orEmpty() }
            .ifBlank { channel["name"]?.toString().orEmpty() }
    }

    /**
     * Reminder ids use this format, which lets isReminderSet match a program to a stored reminder.
     */
    fun reminderKey(channel: Map<String, Any?>, program: EpgProgram): String =
        "${channelKey(channel)}|${program.startEpochMs}|${program.title}"

    data class EpgReminder(
        val id: String,
        val channelKey: String,
        val channelName: String,
        val programTitle: String,
        val startEpochMs: Long,
        val minutesBefore: Int
    )

    val firedReminder = MutableStateFlow<EpgReminder?>(null)
    /**
     * Held only in memory, so it is empty after a restart. The synchronized set allows checkDue
     * calls from different threads.
     */
    private val firedIds = Collections.synchronizedSet(mutableSetOf<String>())

    fun loadReminders(db: DesktopDatabase): List<EpgReminder> =
        runCatching {
            /**
             * A missing setting, bad JSON or a database error all yield an empty list.
             */
            val json = db.getSetting(SETTINGS_KEY) ?: return emptyList()
            gson.fromJson<List<EpgReminder>>(json, reminderListType) ?: emptyList()
        }.getOrDefault(emptyList())

    fun saveReminders(db: DesktopDatabase, reminders: List<EpgReminder>) {
        // Write failures are swallowed, so callers get no signal that nothing was saved.
        runCatching { db.setSetting(SETTINGS_KEY, gson.toJson(reminders)) }
    }

    fun addReminder(db: DesktopDatabase, reminder: EpgReminder) {
        // A reminder with the same id is replaced rather than duplicated, and the list stays
        // sorted by start time.
        val updated = loadReminders(db).filterNot { it.id == reminder.id }.toMutableList()
        updated += reminder
        updated.sortBy { it.startEpochMs }
        saveReminders(db, updated)
    }

    fun removeReminder(db: DesktopDatabase, id: String) {
        val updated = loadReminders(db).filterNot { it.id == id }
        saveReminders(db, updated)
    }

    fun upcomingReminderKeys(db: DesktopDatabase, nowMs: Long = System.currentTimeMillis()): Set<String> =
        loadReminders(db)
            .filter { it.startEpochMs > nowMs - 15 * 60_000L }
            .map { it.id }
            .toSet()

    fun isReminderSet(db: DesktopDatabase, channel: Map<String, Any?>, program: EpgProgram): Boolean =
        reminderKey(channel, program) in upcomingReminderKeys(db)

    fun checkDue(db: DesktopDatabase, nowMs: Long = System.currentTimeMillis()) {
        val due = loadReminders(db).filter { reminder ->
            val leadMs = reminder.startEpochMs - reminder.minutesBefore * 60_000L
            leadMs <= nowMs && reminder.startEpochMs >= nowMs - 30 * 60_000L
        }
        for (reminder in due) {
            // add returns false for ids already fired, so repeated polls notify only once.
            if (firedIds.add(reminder.id)) {
                firedReminder.value = reminder
                DesktopNotifier.notify(
                    reminder.programTitle,
                    "${reminder.channelName} · ${formatClock(reminder.startEpochMs)}"
                )
            }
        }
    }

    private fun formatClock(epochMs: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMs))
}
