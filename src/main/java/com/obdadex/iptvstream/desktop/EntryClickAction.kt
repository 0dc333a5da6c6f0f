/*
 * Turns a clicked feed or history entry into one of four outcomes: open a series detail, resume an
 * episode, open a movie detail, or play its URL directly. Series checks run first, then live
 * channels, then movies. A series match is tried by normalized content id, then by an id resolved
 * from the title, then by cleaned-title comparison. The two State lists are read at click time, so
 * each click sees the catalog as currently loaded.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.State
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

// Resolves a feed/history entry to the right action and dispatches it via the injected callbacks.
internal class EntryClickAction(
    private val entry: Map<String, Any>,
    private val onOpenSeries: (Map<String, Any>) -> Unit,
    private val onResumeEpisode: (Map<String, Any>) -> Unit,
    private val onPlayStreamUrl: (String, String, Boolean, String) -> Unit,
    private val name: String,
    private val onOpenMovie: (Map<String, Any>) -> Unit,
    private val seriesState: State<List<Map<String, Any>>>,
    private val moviesState: State<List<Map<String, Any>>>,
) : () -> Unit {
    override fun invoke() {
        val entryType = entry["type"]?.toString().orEmpty()
        val url = entry["direct_url"]?.toString().orEmpty()
        val logo = entry["stream_icon"]?.toString().orEmpty()
        val cid = UrlNormalizer.normalizeXtreamId(entry["contentId"])
        // The id is taken from the last URL path segment, up to its first dot, so
        // ".../movie/u/p/12345.mkv" gives "12345".
        val urlId = url.substringAfterLast('/').substringBefore('.')
        // The type is compared case-insensitively, so "Episode" or "SERIES" counts. A content id
        // that matches any loaded series_id also marks the entry as a series.
        val isSeriesEntry = entryType.equals("episode", true) ||
            entryType.equals("series", true) ||
            url.contains("/series/") ||
            (cid.isNotBlank() && seriesState.value.any {
                UrlNormalizer.normalizeXtreamId(it["series_id"]) == cid
            })
        // The blank check sits inside the predicate, so an empty cid never matches. The
        // title-based lookup only runs for series entries.
        val seriesMatch = seriesState.value.firstOrNull {
            cid.isNotBlank() &&
                UrlNormalizer.normalizeXtreamId(it["series_id"]) == cid
        } ?: if (isSeriesEntry) {
            val entryName = entry["name"]?.toString().orEmpty()
            val sid = desktopResolveSeriesIdFromTitle(entryName, seriesState.value)
            // The id resolved from the title must also exist in the loaded series list, or
            // seriesMatch stays null.
            if (sid.isNotBlank()) {
                seriesState.value.firstOrNull {
                    UrlNormalizer.normalizeXtreamId(it["series_id"]) == sid
                }
            } else null
        } else null
        when {
            seriesMatch != null -> {
                // Si es un episodio/serie, abrir la ficha de la serie (lista de
                // temporadas) en vez de reproducir el episodio suelto
                onOpenSeries(seriesMatch)
            }
            isSeriesEntry -> {
                // Sin coincidencia por series_id: casar el titulo limpio de la entrada
                // (sin sufijo " • ...", sin " S01"...) contra el "name" de las series
                // ya cargadas.
                val entryName = entry["name"]?.toString().orEmpty()
                // "Show Name • S01E02" becomes "Show Name", and "Show Name S01" also becomes "Show
                // Name".
                val base = entryName
                    .substringBefore(" \u2022 ")
                    .replace(Regex(" S\\d.*"), "")
                    .trim()
                // Both sides go through cleanMediaTitle before the case-insensitive comparison, so
                // the first loaded series with an equal cleaned name wins.
                val titleMatch = seriesState.value.firstOrNull {
                    cleanMediaTitle(it["name"]?.toString().orEmpty())
                        .equals(cleanMediaTitle(base), ignoreCase = true)
                }
                when {
                    titleMatch != null -> onOpenSeries(titleMatch)
                    // The minimal map carries only the series_id, name and cover keys.
                    cid.isNotBlank() -> {
                        // Ultimo recurso: abrir el DETALLE de la serie (lista de
                        // temporadas) en vez de reproducir un episodio suelto.
                        onOpenSeries(
                            mapOf(
                                "series_id" to cid,
                                "name" to entryName,
                                "cover" to logo,
                            ),
                        )
                    }
                    else -> {
                        // Sin series_id resoluble se delega en la reanudacion del episodio.
                        onResumeEpisode(entry)
                    }
                }
            }
            // This branch is only reached for entries not classed as series. The "live" type check
            // here is case-sensitive, unlike the series check.
            entryType == "live" || url.contains("/live/") -> {
                // Canal en vivo
                if (url.isNotBlank()) {
                    // Live playback passes true, and the movie fallback passes false. A live entry
                    // with a blank URL does nothing.
                    onPlayStreamUrl(name, url, true, logo)
                }
            }
            else -> {
                // Pelicula: primero por contentId, luego por el id de la URL
                val movieMatch = moviesState.value.firstOrNull {
                    cid.isNotBlank() &&
                        UrlNormalizer.normalizeXtreamId(it["stream_id"]) == cid
                } ?: moviesState.value.firstOrNull {
                    UrlNormalizer.normalizeXtreamId(it["stream_id"]) == urlId
                }
                if (movieMatch != null) {
                    // Se envía a la pantalla de detalle de la película
                    onOpenMovie(movieMatch)
                } else if (url.isNotBlank()) {
                    // The entry is played directly only when neither id matched a loaded movie.
                    onPlayStreamUrl(name, url, false, logo)
                }
            }
        }
    }
}
