/*
 * Passes the current movie and series lists to desktopForYouPicks and returns an empty list if it
 * throws.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal fun loadForYouPicks(
    database: DesktopDatabase,
    movies: State<List<Map<String, Any?>>>,
    series: State<List<Map<String, Any?>>>,
): List<Map<String, Any?>> {
    return runCatching {
        // Each State's value is read once per call.
        desktopForYouPicks(database, movies.value, series.value)
    }.getOrDefault(emptyList())
}
