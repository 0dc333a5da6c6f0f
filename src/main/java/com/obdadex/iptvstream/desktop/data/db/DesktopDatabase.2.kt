/*
 * Reads a local SQLite metadata index to attach verified ratings, plots, genres, years and artwork
 * to home items, and to list or search indexed titles by genre. Each public method resolves the
 * index file, opens its own JDBC connection and closes it through use, so no connection or cache
 * outlives a call. enrichHomeRatings batches title lookups, then matches the returned rows back to
 * items by year. metadataImageUrl turns stored image paths into full URLs, and the two genre
 * methods map rows into GenreIndexRow.
 */
package com.obdadex.iptvstream.desktop.data.db

import com.obdadex.iptvstream.desktop.desktopGenreVariants
import com.obdadex.iptvstream.desktop.desktopMediaYear
import com.obdadex.iptvstream.desktop.desktopPresentationKey
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.io.File
import java.sql.DriverManager

class DesktopDatabase {
    fun enrichHomeRatings(items: List<Map<String, Any?>>, indexOverride: File? = null): List<Map<String, Any?>> {
        // One home item together with the normalized titles it may be found under in the index.
        class Entry(
            val item: Map<String, Any?>,
            val key: String,
            val year: String?,
            val lookupKeys: List<String>,
        )

        // An explicit indexOverride wins over the resolved index file; with neither, the items
        // come back unchanged.
        val source = indexOverride ?: metadataIndexFile() ?: return items
        if (items.isEmpty()) return items
        // Each item is looked up under the title part (before '|') of both its presentation key
        // and the deduplication key of its raw name; distinct avoids querying the same title twice
        // when both normalize alike.
        val entries = items.map { item ->
            val rawTitle = item["name"]?.toString().orEmpty()
            val key = desktopPresentationKey(item)
            Entry(
                item = item,
                key = key,
                year = desktopMediaYear(item),
                lookupKeys = listOf(
                    key.substringBefore('|'),
                    UrlNormalizer.mediaDeduplicationKey(rawTitle).substringBefore('|')
                ).distinct()
            )
        }
        val allKeys = entries.flatMap { it.lookupKeys }.distinct()
        if (allKeys.isEmpty()) return items
        val rowsByTitle = HashMap<String, MutableList<Map<String, Any?>>>()
        DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            allKeys.chunked(400).forEach { chunk ->
                val placeholders = chunk.joinToString(",") { "?" }
                // Only rows with at least 100 votes and a rating in [1.0, 9.95) qualify, and
                // ordering by vote count descending leaves each title's list with its most-voted
                // row first.
                conn.prepareStatement(
                    """SELECT normalized_title, tmdb_rating, tmdb_vote_count, overview, genres, backdrop_path, poster_url, release_year FROM metadata
                    WHERE normalized_title IN ($placeholders) AND tmdb_vote_count >= 100 AND tmdb_rating >= 1.0 AND tmdb_rating < 9.95
                    ORDER BY tmdb_vote_count DESC""".trimIndent()
                ).use { stmt ->
                    chunk.forEachIndexed { i, k -> stmt.setString(i + 1, k) }
                    stmt.executeQuery().use { rs ->
                        while (rs.next()) {
                            val nt = rs.getString("normalized_title").orEmpty()
                            // Null fields are dropped here so that adding this map to an item
                            // never overwrites an existing value with null.
                            rowsByTitle.getOrPut(nt) { mutableListOf() }.add(
                                mapOf(
                                    "verified_rating" to rs.getDouble("tmdb_rating"),
                                    "verified_votes" to rs.getInt("tmdb_vote_count"),
                                    "verified_plot" to rs.getString("overview")?.takeIf { it.isNotBlank() },
                                    "verified_genres" to rs.getString("genres")?.takeIf { it.isNotBlank() },
                                    "verified_backdrop" to rs.getString("backdrop_path")?.let { metadataImageUrl(it) },
                                    "verified_poster" to rs.getString("poster_url")?.let { metadataImageUrl(it) },
                                    "verified_year" to rs.getString("release_year")?.takeIf { it.matches(Regex("\\d{4}")) }
                                ).filterValues { it != null } as Map<String, Any?>
                            )
                        }
                    }
                }
            }
        }
        // Items sharing a presentation key reuse the first match found for that key; a miss stored
        // as null is recomputed on the next lookup.
        val details = HashMap<String, Map<String, Any?>?>()
        return entries.map { entry ->
            entry.item + details.getOrPut(entry.key) {
                // Lookup keys are tried in order and the first one yielding a row wins. Among that
                // title's 20 most-voted rows an exact year match is preferred; otherwise the top
                // row is accepted only if all candidates share one year, so rows from 1999 and
                // 2005 give no match for a 2010 item, while rows all from 2005 match even an item
                // with no year.
                entry.lookupKeys.firstNotNullOfOrNull { lookupKey ->
                    val candidates = rowsByTitle[lookupKey].orEmpty().take(20)
                    candidates.firstOrNull { it["verified_year"] == entry.year }
                        ?: candidates.takeIf { rows -> rows.map { it["verified_year"] }.distinct().size == 1 }?.firstOrNull()
                }
            }.orEmpty()
        }
    }

    /**
     * Absolute http or https URLs (any case) pass through, root-relative paths get the TMDB w1280
     * base, and anything else yields null so the field is dropped.
     */
    private fun metadataImageUrl(raw: String): String? {
        val path = raw.trim()
        return when {
            path.startsWith("https://", true) || path.startsWith("http://", true) -> path
            path.startsWith("/") -> "https://image.tmdb.org/t/p/w1280$path"
            else -> null
        }
    }

    /** All normalized titles + genre strings from the metadata index (local scan). */
    fun genreIndexAll(): List<GenreIndexRow> {
        val source = metadataIndexFile() ?: return emptyList()
        return DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            conn.createStatement().executeQuery(
                "SELECT normalized_title, tmdb_id, media_type, release_year, genres FROM metadata WHERE genres IS NOT NULL AND genres != ''"
            ).use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            GenreIndexRow(
                                rs.getString(1).orEmpty(),
                                rs.getInt(2).takeIf { it > 0 },
                                rs.getString(3)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                rs.getString(4).orEmpty(),
                                rs.getString(5).orEmpty(),
                            )
                        )
                    }
                }
            }
        }
    }

    /** Index rows whose genres contain any variant of the given genre. */
    fun findGenreIndexRows(genre: String): List<GenreIndexRow> {
        val clean = genre.trim()
        if (clean.isBlank()) return emptyList()
        val source = metadataIndexFile() ?: return emptyList()
        // Each variant, plus the English alias, becomes a substring LIKE '%variant%' test, and a
        // row matching any of them is returned.
        val variants = desktopGenreVariants(clean) + listOf(genreEnglishAlias(clean))
        val clause = variants.joinToString(" OR ") { "genres LIKE ?" }
        return DriverManager.getConnection("jdbc:sqlite:${source.absolutePath}").use { conn ->
            conn.prepareStatement(
                "SELECT normalized_title, tmdb_id, media_type, release_year FROM metadata WHERE $clause"
            ).use { stmt ->
                variants.forEachIndexed { i, v -> stmt.setString(i + 1, "%$v%") }
                stmt.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(
                                GenreIndexRow(
                                    rs.getString(1).orEmpty(),
                                    rs.getInt(2).takeIf { it > 0 },
                                    rs.getString(3)?.takeIf { it.isNotBlank() }?.let { it != "tv" },
                                    rs.getString(4).orEmpty(),
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
