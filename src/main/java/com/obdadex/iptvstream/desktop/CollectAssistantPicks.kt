/*
 * Gathers named movies, series and live channels into one list of picks tagged by kind, in that
 * order. When the parental lock is on, it skips the items the lock hides.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun collectAssistantPicks(
    homeCatalog: MutableState<Pair<List<Map<String, Any?>>, List<Map<String, Any?>>>>,
    parentalLocked: Boolean,
    db: DesktopDatabase
): List<AssistantPick> {
    val pool = mutableListOf<AssistantPick>()
    homeCatalog.value.first.forEach { m ->
        if (!parentalLocked || !desktopParentalItemLocked(m)) {
            m["name"]?.toString()?.let { pool.add(AssistantPick("movie", it, m)) }
        }
    }
    homeCatalog.value.second.forEach { s ->
        if (!parentalLocked || !desktopParentalItemLocked(s)) {
            s["name"]?.toString()?.let { pool.add(AssistantPick("series", it, s)) }
        }
    }
    withContext(Dispatchers.IO) {
        // A failing channel load is swallowed, which leaves only the movie and series picks.
        runCatching { db.loadActiveM3uChannels() }.getOrNull()?.forEach { c ->
            if (!parentalLocked || !desktopParentalItemLocked(c)) {
                c["name"]?.toString()?.let { pool.add(AssistantPick("live", it, c)) }
            }
        }
    }
    return pool
}
