/*
 * Builds the sorted list of movie genres that can be offered for filtering. load reads the current
 * movies, the raw genre names and the genre index state. A raw genre is kept if some catalog item
 * matches it directly, or if an index row tagged with one of its variants names a title that is
 * also in the catalog. Group names from movieGenreGroups are always included.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

class DesktopMovieGenreFilter(
    private val movieGenreGroups: List<Pair<String, List<String>>>,
    private val movies: MutableState<List<Map<String, Any?>>>,
    private val movieGenres: MutableState<List<String>>,
    private val db: DesktopDatabase,
    private val movieGenreIndexAll: State<List<DesktopDatabase.GenreIndexRow>>,
) {
    fun load(): List<String> {
        // Collect both the deduplication key and the presentation key of every
        // catalog item, so indexed titles can match either form.
        val catalogKeys = movies.value.flatMap { item ->
            val name = item["name"]?.toString().orEmpty()
            listOf(
                UrlNormalizer.mediaDeduplicationKey(name).substringBefore('|'),
                desktopPresentationKey(item).substringBefore('|'),
            )
        }.toSet()
        val rawGenres = movieGenres.value
        // Expand each genre into its variants plus its English alias once,
        // so the matching loop below only does simple .any checks.
        val rawToVariants: Map<String, Set<String>> = rawGenres.associateWith { genre ->
            (desktopGenreVariants(genre) + db.genreEnglishAlias(genre)).toSet()
        }
        // Map each genre to the normalized titles of index rows (skipping rows
        // explicitly marked as non-movie) whose genres contain one of its variants.
        val indexGenresToTitles = mutableMapOf<String, MutableSet<String>>()
        movieGenreIndexAll.value.forEach { idx ->
            if (idx.isMovie != false) {
                rawToVariants.forEach { (genre, variants) ->
                    if (variants.any { idx.genres.contains(it, ignoreCase = true) }) {
                        indexGenresToTitles.getOrPut(genre) { mutableSetOf() }.add(idx.normalizedTitle)
                    }
                }
            }
        }
        val knownGenres = rawGenres.filter { genre ->
            val directMatch = movies.value.any { desktopItemGenreMatches(it, genre) }
            // The == true comparison turns the null from a genre with no index titles into false.
            val familyMatch = indexGenresToTitles[genre]?.any { it in catalogKeys } == true
            directMatch || familyMatch
        }
        // Group names are added before the known genres, and distinct drops any duplicates. For
        // example, groups ["Action"] and known ["Drama", "Action"] give ["Action", "Drama"]. The
        // sort uses plain String order, which is case-sensitive.
        return (movieGenreGroups.map { it.first } + knownGenres).distinct().sorted()
    }
}
