/*
 * Turns each emitted list of indices into the search result maps at those rows, then has
 * DesktopTmdbOverrides.ensure run for them on the IO dispatcher. The sections are read from the
 * State on every emission, so the row layout always matches the current sections.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class SearchSectionCollector(
    private val showPeopleRail: Boolean,
    private val sections: State<List<Pair<String, List<JsonMap>>>>,
    private val tmdbClient: DesktopTmdbClient
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        val sec = sections.value
        val visible =
            value.flatMap { idx ->
                // acc is the list index of the current section header; each section is a header row followed by its items
                var acc = 1
                // With the people rail shown, every header and item moves down one more row.
                if (showPeopleRail) acc++
                sec.flatMap { (_, list) ->
                    val start = acc
                    acc += 1 + list.size
                    val firstItem = start + 1
                    val lastItemEx = start + 1 + list.size
                    when {
                        // Example with no rail and a first section of 3 items: the header is
                        // at 1 and the items at 2..4, so idx 3 gives list[1], and the next
                        // header is at 5.
                        idx in firstItem until lastItemEx -> listOf(list.getOrNull(idx - start - 1))
                        else -> emptyList()
                    }
                }
            }
        val media = visible.filterNotNull()
        // Stops before switching dispatchers when no index falls on an item row.
        if (media.isEmpty()) return
        withContext(Dispatchers.IO) {
            val limit = 24
            // Items with stream_id are passed with true and items with series_id with false,
            // each call capped at limit.
            DesktopTmdbOverrides.ensure(
                tmdbClient,
                media.filter { it["stream_id"] != null },
                true,
                limit,
            )
            DesktopTmdbOverrides.ensure(
                tmdbClient,
                media.filter { it["series_id"] != null },
                false,
                limit,
            )
        }
    }
}
