/*
 * Turns the loosely typed item maps of an Xtream-style catalog into playback URLs, display strings
 * and search scores. The three URL builders normalize an ID with UrlNormalizer, pick a container
 * extension with a fallback, and pass both, plus the credentials and a stream kind, to
 * UrlNormalizer.buildStreamUrl. The other helpers keep no state and read string keys from the same
 * maps. When keys are missing or malformed they fall back to null, "N/A", an empty list or a zero
 * score.
 */
package com.obdadex.iptvstream.desktop.util

import okhttp3.HttpUrl.Companion.toHttpUrl

object MediaUtils {

    fun buildXtreamVodUrl(
        serverUrl: String,
        username: String,
        password: String,
        movie: Map<String, Any?>
    ): String {
        val streamId = UrlNormalizer.normalizeXtreamId(movie["stream_id"])
        // Panels send container_extension, then a plain container key is tried; a missing one
        // falls back to mp4, and a present non-string value is turned into its string form.
        val container = movie["container_extension"]?.toString()
            ?: movie["container"]?.toString() ?: "mp4"
        return UrlNormalizer.buildStreamUrl(
            serverUrl,
            username,
            password,
            "movie",
            streamId,
            container
        )
    }

    fun buildXtreamSeriesUrl(
        serverUrl: String,
        username: String,
        password: String,
        seriesId: String,
        episode: Map<String, Any?>
    ): String {
        val episodeId = UrlNormalizer.normalizeXtreamId(episode["id"])
        // Episode maps are checked for container_extension first, then container, and only then
        // default to mp4.
        val container = episode["container_extension"]?.toString()
            ?: episode["container"]?.toString()
            ?: "mp4"
        return UrlNormalizer.buildStreamUrl(
            serverUrl,
            username,
            password,
            "series",
            episodeId,
            container
        )
    }

    fun buildXtreamLiveUrl(
        serverUrl: String,
        username: String,
        password: String,
        channel: Map<String, Any?>
    ): String {
        val streamId = UrlNormalizer.normalizeXtreamId(channel["stream_id"])
        // Live channels default to m3u8 rather than the mp4 used for movies and episodes.
        val extension = channel["extension"]?.toString() ?: "m3u8"
        return UrlNormalizer.buildStreamUrl(
            serverUrl,
            username,
            password,
            "live",
            streamId,
            extension
        )
    }


    fun cleanMediaTitle(title: String): String {
        var cleaned = title
        // The non-greedy patterns remove each bracketed span separately, so "Film [HD] (2020)"
        // becomes "Film  " and then "Film" after whitespace collapsing and trimming.
        cleaned = cleaned.replace(Regex("\\[.*?\\]"), "")
        cleaned = cleaned.replace(Regex("\\(.*?\\)"), "")
        cleaned = cleaned.replace(Regex("\\{.*?\\}"), "")
        // Removals can leave runs of spaces, so they are merged into one before the final trim.
        cleaned = cleaned.replace(Regex("\\s+"), " ")
        return cleaned.trim()
    }

    /** The nullable form of [cleanMediaTitle]: a null title cleans to an empty one. */
    @JvmName("cleanNullableMediaTitle")
    fun cleanMediaTitle(title: String?): String = cleanMediaTitle(title.orEmpty())

 
    fun formatPlaybackTime(milliseconds: Long): String {
        // Zero and negative durations both render as 0:00.
        if (milliseconds <= 0) return "0:00"
        
        // Integer division drops the sub-second remainder: 3725000 ms gives 3725 s, which prints
        // as 1:02:05, while 65000 ms prints as 1:05.
        val totalSeconds = milliseconds / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }


    fun isStreamUrlValid(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            // toHttpUrl throws on malformed input, and the catch below reports that as false.
            val httpUrl = url.toHttpUrl()
            // A URL passes only with an http or https scheme, a non-blank host, and either path
            // segments or a non-blank query.
            httpUrl.scheme in listOf("http", "https") &&
                httpUrl.host.isNotBlank() &&
                (httpUrl.pathSegments.isNotEmpty() || httpUrl.encodedQuery?.isNotBlank() == true)
        } catch (e: Exception) {
            false
        }
    }

    fun getThumbnailUrl(item: Map<String, Any?>, size: String = "w300"): String? {
        val posterUrl = item["stream_icon"]?.toString()
        val backdropUrl = item["backdrop_path"]?.toString()

        return when {
            posterUrl?.startsWith("http", ignoreCase = true) == true -> posterUrl
            backdropUrl?.startsWith("http", ignoreCase = true) == true -> backdropUrl
            posterUrl?.startsWith("/") == true -> "https://image.tmdb.org/t/p/$size$posterUrl"
            backdropUrl?.startsWith("/") == true -> "https://image.tmdb.org/t/p/$size$backdropUrl"
            else -> null
        }
    }

    fun getMediaYear(item: Map<String, Any?>): String? {
        val releaseYear = item["release_year"]?.toString()
        // Only an exact four-digit string counts, so "2020-05" falls through to the next key.
        if (releaseYear != null && releaseYear.matches(Regex("\\d{4}"))) {
            return releaseYear
        }
        
        val year = item["year"]?.toString()
        if (year != null && year.matches(Regex("\\d{4}"))) {
            return year
        }

        val added = item["added"]?.toString()
        return if (added != null) {
            // Only the first four characters of added are tested, and the result is null unless
            // all four are digits.
            val addedYear = added.take(4)
            if (addedYear.matches(Regex("\\d{4}"))) addedYear else null
        } else {
            null
        }
    }

    fun getRatingDisplay(item: Map<String, Any?>): String {
        // The safe casts ignore values that are not Numbers, such as numeric strings.
        val tmdbRatingItem = item["tmdb_rating"] as? Number
        val imdbRatingItem = item["imdb_rating"] as? Number
        val rating5kItem = item["rating5k"] as? Number

        val tmdbRating = tmdbRatingItem?.toDouble()
        val imdbRating = imdbRatingItem?.toDouble()
        val rating5k = rating5kItem?.toDouble()

        // The priority is tmdb, then imdb, then rating5k, and zero or negative values skip to the
        // next one. rating5k is divided by 1000, so 4500 shows as 4.5.
        return when {
            tmdbRating != null && tmdbRating > 0 -> String.format("%.1f", tmdbRating)
            imdbRating != null && imdbRating > 0 -> String.format("%.1f", imdbRating)
            rating5k != null && rating5k > 0 -> String.format("%.1f", rating5k / 1000)
            else -> "N/A"
        }
    }

    fun extractCategories(item: Map<String, Any?>): List<String> {
        val category = item["category"]?.toString()
        val categoryName = item["category_name"]?.toString()
        val genre = item["genre"]?.toString()

        val categories = mutableListOf<String>()
        if (category != null) categories.add(category)
        if (categoryName != null) categories.add(categoryName)
        if (genre != null) {
            categories.addAll(genre.split(",").map { it.trim() })
        }

        // Blank entries are dropped, and distinct removes duplicates while keeping the order of
        // first occurrence.
        return categories.filter { it.isNotBlank() }.distinct()
    }

    fun searchRelevanceScore(query: String, item: Map<String, Any?>): Int {
        val normalizedQuery = query.lowercase()
        var score = 0

        val title = item["name"]?.toString()?.lowercase() ?: ""
        val overview = item["overview"]?.toString()?.lowercase() ?: ""
        val genres = item["genre"]?.toString()?.lowercase() ?: ""

        // Only one title tier applies: 100 for an exact match, 80 for a prefix, 60 for a
        // substring. For example, the query "star wars" against that exact title scores 100, plus
        // 10 for each matching word, for 120.
        if (title == normalizedQuery) {
            score += 100
        } else if (title.startsWith(normalizedQuery)) {
            score += 80
        } else if (title.contains(normalizedQuery)) {
            score += 60
        }

        if (overview.contains(normalizedQuery)) score += 20
        if (genres.contains(normalizedQuery)) score += 15

        // Because the query is split on single spaces, an empty word contains nothing and still
        // matches any title word, adding 10.
        val queryWords = normalizedQuery.split(" ")
        val titleWords = title.split(" ")
        
        for (word in queryWords) {
            if (titleWords.any { it.contains(word) }) {
                score += 10
            }
        }

        return score
    }
}
