/*
 * Builds a reminder for one programme on a channel and saves it through
 * DesktopCatchup.addReminder. runCatching wraps the whole step, so any exception comes back as a
 * failed Result instead of being thrown.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.catchup.DesktopCatchup
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.epg.EpgProgram
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

fun addProgramReminder(channel: Map<String, Any?>, prog: EpgProgram, db: DesktopDatabase, minutesBefore: Int): Result<Unit> = runCatching {
    // A channel with no name gets an empty string before cleanMediaTitle.
    val item = DesktopCatchup.EpgReminder(
        id = DesktopCatchup.reminderKey(channel, prog),
        channelKey = DesktopCatchup.channelKey(channel),
        channelName = cleanMediaTitle(channel["name"]?.toString().orEmpty()),
        programTitle = prog.title,
        startEpochMs = prog.startEpochMs,
        minutesBefore = minutesBefore
    )
    DesktopCatchup.addReminder(db, item)
}
