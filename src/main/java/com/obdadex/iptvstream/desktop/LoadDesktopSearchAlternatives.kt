/*
 * Gathers alternative matches for a search term from three sources: TMDB title search, cached
 * metadata titles and person lookups in the local index. It collects them into local id and title
 * sets and publishes them to the Compose states at the end. Each source runs inside runCatching,
 * so one failing contributes nothing and does not stop the others.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle

/**
 * Reúne alternativas para o [term] pesquisado: ids TMDB e títulos normalizados vindos da pesquisa de títulos do TMDB,
 * dos títulos de metadados em cache e dos títulos indexados em que o termo aparece como pessoa (`findByPerson`).
 * [altSearchIds] recebe os ids encontrados; [altSearchTitles] os títulos normalizados; [personHits] as pessoas
 * encontradas no TMDB. Qualquer falha numa das fontes conta como lista vazia.
 */
suspend fun loadDesktopSearchAlternatives(
    tmdbClient: DesktopTmdbClient,
    term: String,
    db: DesktopDatabase,
    altSearchIds: MutableState<Set<Int>>,
    altSearchTitles: MutableState<Set<String>>,
    personHits: MutableState<List<DesktopTmdbClient.PersonHit>>,
) {
    // The sets merge duplicates when several sources return the same id or title, and they are
    // assigned to the states only after every source has run.
    val ids = HashSet<Int>()
    val titles = HashSet<String>()
    // Records one hit. Non-positive ids are skipped, which covers index rows whose missing TMDB id
    // is passed as 0. Each title, null included, is cleaned and folded, and blank results are
    // dropped.
    fun add(id: Int, vararg ts: String?) {
        if (id > 0) ids.add(id)
        ts.forEach { t ->
            val folded = desktopFoldTitleText(cleanMediaTitle(t))
            if (folded.isNotBlank()) titles.add(folded)
        }
    }
    // Primário: pesquisa de títulos no TMDB → id + título canônico + título original.
    runCatching { tmdbClient.searchTitles(term) }.getOrDefault(emptyList())
        .forEach { add(it.tmdbId, it.title, it.originalTitle) }
    // Títulos dos metadados em cache.
    runCatching { db.searchMetadataTitles(term) }.getOrDefault(emptyList())
        .forEach { add(it.tmdbId, it.title, it.originalTitle) }
    // Secundário: títulos indexados em que o termo aparece como pessoa (elenco e direção).
    runCatching { db.findByPerson(term, false) + db.findByPerson(term, true) }
        .getOrDefault(emptyList())
        .forEach { add(it.tmdbId ?: 0, it.title) }
    altSearchIds.value = ids
    altSearchTitles.value = titles
    // People are fetched after the id and title states are already set, and they go to their own
    // state.
    personHits.value = runCatching { tmdbClient.searchPeople(term) }.getOrDefault(emptyList())
}
