/*
 * Fetches movie and TV metadata from TMDb paths exposed by a metadata gateway and turns the
 * loosely typed JSON into TmdbDetails, art URLs, person hits and filmography lists. Most lookups
 * go through get. It builds the URL from the base, the path and the query parameters, including
 * the language from tmdbLanguage. It returns a cached body from the optional database when one
 * exists under that full URL. Otherwise it calls the gateway and stores the raw body only after it
 * parses as a JSON object. Name lookups run search then detail, ID lookups skip the search, and
 * ratingById and ratingsBatch bypass the cache; every failure comes back as null, empty strings or
 * empty lists instead of an exception.
 */
package com.obdadex.iptvstream.desktop.data.remote

import com.google.gson.Gson
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Masaüstü TMDb istemcisi.
 *
 * İstekler metadata gateway üzerinden gider; başarılı GET yanıtları
 * veritabanı önbelleğine yazılır ve oradan yeniden okunur.
 */
class DesktopTmdbClient(
    private val db: DesktopDatabase?,
    gatewayBaseUrl: String = DEFAULT_GATEWAY,
) {
    /**
     * One credited actor; photoUrl stays empty when the cast entry has no profile path starting
     * with "/".
     */
    data class CastMember(
        val name: String,
        val photoUrl: String = "",
        val character: String = "",
    )

    /**
     * Every field has an empty default, so a bare TmdbDetails() means "nothing known". ratingById
     * returns it on 404, and ratingsBatch fills only rating, voteCount, year, genres and
     * certification.
     */
    data class TmdbDetails(
        val tmdbId: Int = 0,
        val overview: String = "",
        val posterUrl: String = "",
        val backdropUrl: String = "",
        val rating: Double = 0.0,
        val voteCount: Int = 0,
        val year: String = "",
        val genres: String = "",
        val runtimeMinutes: Int = 0,
        val cast: String = "",
        val castMembers: List<CastMember> = emptyList(),
        val director: String = "",
        val directorPhotoUrl: String = "",
        val certification: String = "",
        val tagline: String = "",
        val originalLanguage: String = "",
        val status: String = "",
        val productionCompanies: String = "",
        val networks: String = "",
        val createdBy: String = "",
        val collection: String = "",
        val numberOfSeasons: Int = 0,
        val numberOfEpisodes: Int = 0,
        val episodeRuntime: Int = 0,
        val imdbId: String = "",
        val trailerKey: String = "",
    )

    /**
     * Stored without trailing slashes and parsed again with toHttpUrlOrNull on every request; if
     * it cannot be parsed, every network method returns null, an empty string or an empty list.
     */
    private val base = gatewayBaseUrl.trimEnd('/')

    /**
     * Name-based lookup: a search request plus a detail request, both cached through get.
     */
    fun movieDetails(title: String, year: String? = null): TmdbDetails? =
        details("movie", title, year)

    fun seriesDetails(title: String, year: String? = null): TmdbDetails? =
        details("tv", title, year)

    /**
     * Gateway üzerinden ID ile doygun movie detail çağrısı — search adımı atlanır,
     * ID zaten biliniyorsa bir round-trip'e indirir.
     */
    fun movieDetailsById(tmdbId: Int): TmdbDetails? = detailsById("movie", tmdbId)

    /**
     * Same single cached detail call as movieDetailsById, but against the tv path, so
     * certification comes from content_ratings.
     */
    fun seriesDetailsById(tmdbId: Int): TmdbDetails? = detailsById("tv", tmdbId)

    /**
     * Result of ratingsBatch: ratings keyed exactly as the gateway returned them, pending as the
     * gateway's own key strings, and unsupported set only when the gateway answered 400, 404 or
     * 405.
     */
    data class BatchRatings(
        val ratings: Map<String, TmdbDetails> = emptyMap(),
        val pending: List<String> = emptyList(),
        val unsupported: Boolean = false,
    )

    /**
     * Gateway'in `/ratings` yolundan anahtar listesi için toplu puan/meta ister.
     * Her satır sırasıyla puan, oy sayısı, yıl, türler ve yaş sınırıdır.
     *
     * @param fill gateway'e olduğu gibi iletilir.
     */
    fun ratingsBatch(keys: List<String>, fill: Boolean = true): BatchRatings? {
        // An empty key list never reaches the network and yields an empty, supported result.
        if (keys.isEmpty()) return BatchRatings()
        val base = base.toHttpUrlOrNull() ?: return null
        val url = base.newBuilder().addPathSegment("ratings").build()
        // Gson serialises the map as {"keys":[...],"fill":true}.
        val payload = gson.toJson(mapOf("keys" to keys, "fill" to fill))
        val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
        return try {
            // Uses batchClient for its 45-second read timeout; this path never reads or writes the
            // database cache.
            batchClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { resp ->
                when {
                    // 400/404/405: gateway toplu yolu desteklemiyor.
                    resp.code == 400 || resp.code == 404 || resp.code == 405 -> BatchRatings(unsupported = true)
                    // Any other non-2xx status is a plain failure, unlike the three codes above
                    // that mark the path as unsupported.
                    !resp.isSuccessful -> null
                    else -> {
                        // An empty or non-object body makes the whole call return null.
                        val map = gson.fromJson(resp.body?.string() ?: "", Map::class.java) as? Map<String, Any?>
                            ?: return null
                        @Suppress("UNCHECKED_CAST")
                        val rows = map["ratings"] as? Map<String, Any?> ?: emptyMap()
                        // Gson delivers JSON numbers inside a Map as Double, hence the Number
                        // casts. For example, the row [7.8, 1200, "2010", "Drama", "16"] becomes
                        // rating 7.8, voteCount 1200, year "2010", genres "Drama" and
                        // certification "16". Missing positions fall back to 0 or "".
                        val ratings = rows.mapValues { (_, v) ->
                            val row = v as List<Any?>
                            TmdbDetails(
                                rating = (row.getOrNull(0) as? Number)?.toDouble() ?: 0.0,
                                voteCount = (row.getOrNull(1) as? Number)?.toInt() ?: 0,
                                year = row.getOrNull(2)?.toString().orEmpty(),
                                genres = row.getOrNull(3)?.toString().orEmpty(),
                                certification = row.getOrNull(4)?.toString().orEmpty(),
                            )
                        }
                        // Each pending entry is converted with toString, so numeric keys arrive in
                        // Gson's Double form.
                        val pending = (map["pending"] as? List<*>)?.map { it.toString() }.orEmpty()
                        BatchRatings(ratings = ratings, pending = pending)
                    }
                }
            }
        } catch (t: Throwable) {
            // Network errors, timeouts and cast failures all collapse to null, which callers
            // cannot tell apart from a non-2xx status.
            null
        }
    }

    /**
     * Two steps: a search by the trimmed title, then a detail request for the chosen hit's id. A
     * missing step at either point returns null.
     */
    private fun details(kind: String, title: String, year: String?): TmdbDetails? {
        val clean = title.trim()
        if (clean.isBlank()) return null
        // The kind is used both for the search path and for the detail path and certification
        // source below.
        val searchPath = if (kind == "movie") "movie" else "tv"

        val searchResults = (get("/3/search/$searchPath",
            mapOf("query" to clean, "language" to tmdbLanguage())
        )?.get("results") as? List<*>) ?: return null

        // The year, when given, picks the first result whose date starts with it. For example,
        // year "2010" matches "2010-07-16" but not "2011-01-01". If no result matches, the first
        // result is used anyway.
        val hit = searchResults.filterIsInstance<Map<String, Any?>>().let { list ->
            if (year.isNullOrBlank()) list.firstOrNull()
            else list.firstOrNull {
                // Movie results carry release_date and TV results carry first_air_date, so both
                // are tried.
                val release = it["release_date"]?.toString() ?: it["first_air_date"]?.toString() ?: ""
                release.startsWith(year)
            } ?: list.firstOrNull()
        } ?: return null

        @Suppress("UNCHECKED_CAST")
        val tmdbId = (hit["id"] as? Number)?.toInt() ?: return null

        // The append list asks for external ids, credits, the kind-specific certification block
        // and videos in the same request; toTmdbDetails and certOf read exactly these keys.
        val detail = get("/3/$kind/$tmdbId",
            mapOf(
                "language" to tmdbLanguage(),
                "append_to_response" to "external_ids,credits,${certAppend(kind)},videos",
            )
        ) ?: return null
        return toTmdbDetails(detail, kind)
    }

    /**
     * Gateway metadata cevabını `TmdbDetails`'e dönüştürür.
     */
    private fun toTmdbDetails(detail: Map<String, Any?>, kind: String = "movie"): TmdbDetails {
        // Every nested block is read with safe casts, so a missing credits, genres or videos
        // section yields empty fields instead of an error.
        val credits = detail["credits"] as? Map<String, Any?>
        // Cast is ordered by the "order" value, with entries lacking one pushed last. It is cut to
        // eight before nameless entries are dropped, so fewer than eight can remain.
        val castMembers = (credits?.get("cast") as? List<Map<String, Any?>> ?: emptyList())
            .sortedBy { (it["order"] as? Number)?.toInt() ?: Int.MAX_VALUE }
            .take(8)
            .mapNotNull { raw ->
                val name = raw["name"]?.toString() ?: return@mapNotNull null
                CastMember(
                    name = name,
                    photoUrl = tmdbImage(raw["profile_path"]?.toString(), "w185"),
                    character = raw["character"]?.toString().orEmpty(),
                )
            }
        // The director is the first crew entry whose job is exactly "Director"; its photo uses the
        // same w185 size as the cast.
        val directorEntry = (credits?.get("crew") as? List<Map<String, Any?>> ?: emptyList())
            .firstOrNull { it["job"] == "Director" }
        val director = directorEntry?.get("name")?.toString()
        val genres = (detail["genres"] as? List<Map<String, Any?>> ?: emptyList())
            .mapNotNull { it["name"]?.toString() }
        // year is the first four characters of this date, so "2010-07-16" gives "2010" and a
        // missing date gives "".
        val release = detail["release_date"]?.toString()
            ?: detail["first_air_date"]?.toString()
            ?: ""
        // Fragman: YouTube Trailer, yoksa Teaser.
        val videos = ((detail["videos"] as? Map<String, Any?>)?.get("results") as? List<Map<String, Any?>> ?: emptyList())
            .filter { it["site"] == "YouTube" }
        // Only YouTube videos are considered; the first Trailer wins, then the first Teaser,
        // otherwise trailerKey is "".
        val trailerKey = (videos.firstOrNull { it["type"] == "Trailer" }
            ?: videos.firstOrNull { it["type"] == "Teaser" })?.get("key")?.toString()
            ?: ""
        // Image paths must start with "/" to become URLs: the poster uses w500 and the backdrop
        // w1280. List fields are joined with ", " and capped at four companies, four networks and
        // three creators. episodeRuntime takes only the first element of episode_run_time. imdbId
        // prefers external_ids and falls back to a top-level imdb_id.
        return TmdbDetails(
            tmdbId = (detail["id"] as? Number)?.toInt() ?: 0,
            overview = detail["overview"]?.toString().orEmpty(),
            posterUrl = detail["poster_path"]?.toString()
                ?.takeIf { it.startsWith("/") }?.let { "https://image.tmdb.org/t/p/w500$it" }.orEmpty(),
            backdropUrl = detail["backdrop_path"]?.toString()
                ?.takeIf { it.startsWith("/") }?.let { "https://image.tmdb.org/t/p/w1280$it" }.orEmpty(),
            rating = (detail["vote_average"] as? Number)?.toDouble() ?: 0.0,
            voteCount = (detail["vote_count"] as? Number)?.toInt() ?: 0,
            year = release.take(4),
            genres = genres.joinToString(", "),
            runtimeMinutes = (detail["runtime"] as? Number)?.toInt() ?: 0,
            cast = castMembers.joinToString(", ") { it.name },
            castMembers = castMembers,
            director = director.orEmpty(),
            directorPhotoUrl = tmdbImage(directorEntry?.get("profile_path")?.toString(), "w185"),
            certification = certOf(kind, detail),
            tagline = detail["tagline"]?.toString().orEmpty(),
            originalLanguage = detail["original_language"]?.toString().orEmpty(),
            status = detail["status"]?.toString().orEmpty(),
            productionCompanies = (detail["production_companies"] as? List<Map<String, Any?>> ?: emptyList())
                .mapNotNull { it["name"]?.toString() }.take(4).joinToString(", "),
            networks = (detail["networks"] as? List<Map<String, Any?>> ?: emptyList())
                .mapNotNull { it["name"]?.toString() }.take(4).joinToString(", "),
            createdBy = (detail["created_by"] as? List<Map<String, Any?>> ?: emptyList())
                .mapNotNull { it["name"]?.toString() }.take(3).joinToString(", "),
            collection = (detail["belongs_to_collection"] as? Map<String, Any?>)
                ?.get("name")?.toString().orEmpty(),
            numberOfSeasons = (detail["number_of_seasons"] as? Number)?.toInt() ?: 0,
            numberOfEpisodes = (detail["number_of_episodes"] as? Number)?.toInt() ?: 0,
            episodeRuntime = ((detail["episode_run_time"] as? List<*>)?.firstOrNull() as? Number)?.toInt() ?: 0,
            imdbId = ((detail["external_ids"] as? Map<String, Any?>)?.get("imdb_id")
                ?: detail["imdb_id"])?.toString().orEmpty(),
            trailerKey = trailerKey,
        )
    }

    /** TMDb ID biliyorken tek çağrıyla doygun details (gateway üstünden). */
    private fun detailsById(kind: String, tmdbId: Int): TmdbDetails? {
        // Non-positive ids are rejected before any request is made.
        if (tmdbId <= 0) return null
        // Identical request to the second step of details, so a cached body from a name lookup is
        // reused when language and id match.
        val detail = get("/3/$kind/$tmdbId",
            mapOf(
                "language" to tmdbLanguage(),
                "append_to_response" to "external_ids,credits,${certAppend(kind)},videos",
            )
        ) ?: return null
        return toTmdbDetails(detail, kind)
    }

    /**
     * Yalın puan okuma: yalnızca tekil detail — credits/external_ids/videos append'i yok,
     * önbellek kullanılmaz. 404'te boş `TmdbDetails` döner.
     */
    fun ratingById(kind: String, tmdbId: Int): TmdbDetails? {
        // Sends only the language parameter, so the result has no cast, director, trailer, IMDb id
        // or certification.
        if (tmdbId <= 0) return null
        val base = base.toHttpUrlOrNull() ?: return null
        val url = base.newBuilder().addPathSegments("3/$kind/$tmdbId")
            .addQueryParameter("language", tmdbLanguage()).build()
        return try {
            // Calls the shared client directly instead of get, so every call goes to the network
            // and nothing is cached.
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                when {
                    // 404 becomes an empty TmdbDetails so callers can tell "title does not exist"
                    // from a failed request, which is null.
                    resp.code == 404 -> TmdbDetails()
                    !resp.isSuccessful -> null
                    else -> {
                        val map = gson.fromJson(resp.body?.string() ?: "", Map::class.java) as? Map<String, Any?>
                        // A body that is not a JSON object yields null.
                        map?.let { toTmdbDetails(it, kind) }
                    }
                }
            }
        } catch (t: Throwable) {
            null
        }
    }

    /** Bir başlığın logo ve arka plan görseli URL'leri. */
    data class TitleArt(val logoUrl: String? = null, val backdropUrl: String? = null)

    /**
     * Performs the full images request and discards the backdrop.
     */
    fun titleLogoById(kind: String, tmdbId: Int): String? =
        titleArtById(kind, tmdbId)?.logoUrl

    fun titleArtById(kind: String, tmdbId: Int): TitleArt? =
        try {
            // Non-positive ids return null without a request.
            if (tmdbId <= 0) {
                null
            } else {
                // The language filter asks for Turkish, English and language-less images, matching
                // the ranking in pickArtUrl.
                val map = get("/3/$kind/$tmdbId/images",
                    mapOf("include_image_language" to "tr,en,null")) ?: return null
                TitleArt(
                    logoUrl = pickArtUrl(map, "logos", "w500"),
                    backdropUrl = pickArtUrl(map, "backdrops", "w1280"),
                )
            }
        } catch (t: Throwable) {
            // Any exception during the lookup or URL building returns null.
            null
        }

    private fun tmdbImage(path: String?, size: String): String =
        path?.takeIf { it.startsWith("/") }?.let { "https://image.tmdb.org/t/p/$size$it" }.orEmpty()

    /**
     * Bir isim için ilk eşleşen kişinin profil fotoğrafı URL'sini döner. Bulamazsa boş.
     */
    fun personPhotoUrl(name: String): String {
        // A blank name returns "" without any request.
        val clean = name.trim()
        if (clean.isBlank()) return ""
        val res = get("/3/search/person",
            mapOf("query" to clean, "language" to tmdbLanguage())) ?: return ""
        val people = (res["results"] as? List<*>)?.filterIsInstance<Map<String, Any?>>()
            ?: return ""
        // Only the first search result is used, with no name comparison, and a result without a
        // profile path gives "".
        val profile = people.firstOrNull()?.get("profile_path")?.toString()
        return tmdbImage(profile, "w185")
    }

    /**
     * One filmography row; tmdbId is null when the credit has no numeric id, and year is the first
     * four characters of the release date.
     */
    data class FilmographyEntry(
        val title: String,
        val year: String,
        val posterUrl: String,
        val isMovie: Boolean,
        val tmdbId: Int? = null,
        val originalTitle: String = "",
    )

    data class TitleSearchHit(
        val tmdbId: Int,
        val isMovie: Boolean,
        val title: String,
        val originalTitle: String,
    )

    /**
     * department is the person's known_for_department or "".
     */
    data class PersonHit(val id: Int, val name: String, val photoUrl: String, val department: String)

    /**
     * Kişinin filmografisi: adı tam eşleşen (yoksa ilk) en çok iki kişinin combined_credits'i;
     * `directorOnly` ise yalnızca yönetmenlikler, değilse kendisi/jenerik roller elenmiş
     * oyunculuklar. Hiç kayıt çıkmazsa kişilerin known_for listesine düşer.
     */
    fun personFilmography(name: String, directorOnly: Boolean = false): List<FilmographyEntry> {
        /**
         * Credits from up to two people are merged into one insertion-ordered map keyed by id and
         * kind, so a title credited to both appears once, in first-seen order.
         */
        val clean = name.trim()
        if (clean.isBlank()) return emptyList()
        val res = get(
            "/3/search/person",
            mapOf("query" to clean, "language" to tmdbLanguage()),
        ) ?: return emptyList()
        val people = (res["results"] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: return emptyList()
        /**
         * Both sides are folded, so a query of "penelope cruz" matches the name "Penélope Cruz".
         */
        val targetName = foldPersonName(clean)
        val exactMatches = people.filter { foldPersonName(it["name"]?.toString().orEmpty()) == targetName }
        /**
         * With no exact match only the first search result is used; with several exact matches at
         * most the first two are.
         */
        val queried = exactMatches.ifEmpty { people.take(1) }.take(2)
        val entries = linkedMapOf<String, FilmographyEntry>()
        /**
         * People without a numeric id are skipped, and a failed credits request skips only that
         * person.
         */
        queried.mapNotNull { (it["id"] as? Number)?.toInt() }.forEach { personId ->
            val detail = get("/3/person/$personId/combined_credits",
                mapOf("language" to tmdbLanguage())) ?: return@forEach
            val source = if (directorOnly) {
                (detail["crew"] as? List<Map<String, Any?>> ?: emptyList())
                    .filter { it["job"]?.toString().equals("Director", ignoreCase = true) }
            } else {
                (detail["cast"] as? List<Map<String, Any?>> ?: emptyList())
                    .filterNot { isSelfOrJunkCredit(it) }
            }
            source.forEach { addFilmography(entries, it) }
        }
        /**
         * The known_for fallback uses the search results already in hand and needs no further
         * request.
         */
        if (entries.isEmpty()) {
            queried.forEach { person ->
                @Suppress("UNCHECKED_CAST")
                val known = person["known_for"] as? List<Map<String, Any?>> ?: emptyList()
                known.forEach { addFilmography(entries, it) }
            }
        }
        return entries.values.toList()
    }

    /** Kişi adını eşlemek için: aksan+büyük/küçük harf+noktalama düzleştir. */
    private fun foldPersonName(raw: String): String =
        Normalizer.normalize(raw.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * Oyuncunun kendisi olarak ya da konuk, sunucu, yarışmacı vb. olarak yer aldığı
     * rolleri yakalayan karakter adı örüntüsü.
     */
    private val selfRolePattern = Regex(
        "(?i)\\bself\\b|himself|herself|themselves|archive footage|guest|host|presenter|interviewee"
            + "|contestant|panelist|correspondent",
    )

    /** Filmografiden elenen TV tür kimlikleri. */
    private val junkTvGenres = setOf(10763, 10764, 10766, 10767, 10768)

    /**
     * The genre check applies only to TV credits, while the character-name check applies to every
     * credit; a blank character name never counts as junk.
     */
    private fun isSelfOrJunkCredit(item: Map<String, Any?>): Boolean {
        if (item["media_type"]?.toString() == "tv") {
            @Suppress("UNCHECKED_CAST")
            val genres = (item["genre_ids"] as? List<Any?>)?.map { (it as Number).toInt() } ?: emptyList()
            if (genres.any { it in junkTvGenres }) return true
        }
        val character = item["character"]?.toString().orEmpty()
        return character.isNotBlank() && selfRolePattern.containsMatchIn(character)
    }

    /**
     * Queries shorter than three characters after trimming return an empty list without any
     * request.
     */
    fun searchPeople(query: String, limit: Int = 8): List<PersonHit> {
        val clean = query.trim()
        if (clean.length < 3) return emptyList()
        val res = get(
            "/3/search/person",
            mapOf("query" to clean, "language" to tmdbLanguage()),
        ) ?: return emptyList()
        val people = (res["results"] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: return emptyList()
        // Entries without a positive id or a non-blank name are dropped before sorting by
        // popularity, highest first. Missing popularity sorts as 0.0, and only the first limit
        // entries are kept.
        return people
            .filter { ((it["id"] as? Number)?.toInt() ?: 0) > 0 && !it["name"]?.toString().isNullOrBlank() }
            .sortedByDescending { (it["popularity"] as? Number)?.toDouble() ?: 0.0 }
            .take(limit)
            .map {
                PersonHit(
                    id = (it["id"] as? Number)?.toInt() ?: 0,
                    name = it["name"].toString(),
                    photoUrl = tmdbImage(it["profile_path"]?.toString(), "w185"),
                    department = it["known_for_department"]?.toString().orEmpty(),
                )
            }
    }

    /**
     * Arama yardımcısı: filmler + diziler üzerinde başlık araması (en az 2 harf).
     * Sıra TMDb'nin sırasıdır; her tür için en çok `limitPerKind` sonuç alınır.
     * Her ikisi de başarısızsa boş döner.
     */
    fun searchTitles(query: String, limitPerKind: Int = 8): List<TitleSearchHit> {
        // Queries shorter than two characters after trimming return an empty list without any
        // request.
        val clean = query.trim()
        if (clean.length < 2) return emptyList()
        val out = mutableListOf<TitleSearchHit>()
        // Movies are searched first, then TV, so all movie hits precede TV hits in the result. A
        // failed kind is simply skipped.
        listOf("movie" to true, "tv" to false).forEach { (path, isMovie) ->
            val res = get(
                "/3/search/$path",
                mapOf("query" to clean, "language" to tmdbLanguage()),
            ) ?: return@forEach
            val results = res["results"] as? List<*> ?: return@forEach
            // The limit is applied before the id check, so a result without an id uses one of the
            // limitPerKind slots and is then skipped.
            results.filterIsInstance<Map<String, Any?>>().take(limitPerKind).forEach { item ->
                out += TitleSearchHit(
                    tmdbId = (item["id"] as? Number)?.toInt() ?: return@forEach,
                    isMovie = isMovie,
                    title = (item["title"] ?: item["name"])?.toString().orEmpty(),
                    originalTitle = (item["original_title"] ?: item["original_name"])?.toString().orEmpty(),
                )
            }
        }
        return out
    }

    // ── Dahili ──────────────────────────────────────────────────────

    private fun get(path: String, params: Map<String, String>): Map<String, Any?>? {
        // Every call site passes a path with a leading "/", which is stripped here because
        // addPathSegments treats the string as relative segments.
        val base = base.toHttpUrlOrNull() ?: return null
        val url = base.newBuilder().apply {
            addPathSegments(path.trimStart('/'))
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

        // The key is the full URL including the query, so the same title in another app language
        // is cached and fetched separately.
        val cacheKey = url.toString()
        // A cache hit returns immediately with no network call; with a null db every call goes to
        // the network.
        db?.getTmdbCache(cacheKey)?.let { return it }

        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val type = Map::class.java
                @Suppress("UNCHECKED_CAST")
                val parsed = gson.fromJson(body, type) as? Map<String, Any?> ?: return null
                // Only bodies that parsed as a JSON object are written, and the raw text is
                // stored, not the parsed map.
                db?.putTmdbCache(cacheKey, body)
                parsed
            }
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Ranks art by language: Turkish 0, English 1, no language 2, anything else 3. Within a
     * language, higher vote_average wins, and sortedWith keeps the gateway order for ties. For
     * example, an English logo rated 9 loses to a Turkish one rated 5.
     */
    private fun pickArtUrl(map: Map<String, Any?>, arrayKey: String, size: String): String? {
        @Suppress("UNCHECKED_CAST")
        val arr = map[arrayKey] as? List<Map<String, Any?>> ?: return null
        val best = arr
            .sortedWith(
                compareBy<Map<String, Any?>> { art ->
                    when (art["iso_639_1"]?.toString()) {
                        "tr" -> 0
                        "en" -> 1
                        null -> 2
                        else -> 3
                    }
                }.thenByDescending { (it["vote_average"] as? Number)?.toDouble() ?: 0.0 },
            )
            .firstNotNullOfOrNull { it["file_path"]?.toString() }
        // Returns null when the array is missing or no entry has a file_path.
        return best?.let { "https://image.tmdb.org/t/p/$size$it" }
    }

    /**
     * Read from the database setting on every call, so a language change affects the next request
     * and its cache key; a missing db, setting or unknown code falls back to tr-TR.
     */
    private fun tmdbLanguage(): String = when (db?.getSetting("appLanguage")?.lowercase()) {
        "tr" -> "tr-TR"
        "en" -> "en-US"
        "de" -> "de-DE"
        "fr" -> "fr-FR"
        "es" -> "es-ES"
        "ar" -> "ar-SA"
        else -> "tr-TR"
    }

    /**
     * A credit counts as a movie unless media_type is exactly "tv", so credits without a
     * media_type are treated as movies.
     */
    private fun addFilmography(entries: LinkedHashMap<String, FilmographyEntry>, item: Map<String, Any?>) {
        val title = (item["title"] ?: item["name"])?.toString().orEmpty()
        if (title.isBlank()) return
        val isMovie = item["media_type"]?.toString() != "tv"
        val release = item["release_date"]?.toString() ?: item["first_air_date"]?.toString().orEmpty()
        val poster = item["poster_path"]?.toString()?.takeIf { it.startsWith("/") }
            ?.let { "https://image.tmdb.org/t/p/w185$it" }.orEmpty()
        val tmdbId = (item["id"] as? Number)?.toInt()
        // The key pairs the id with the kind, such as "27205|true", so a movie and a series with
        // the same number stay distinct. Credits without an id fall back to the title, and
        // putIfAbsent keeps only the first occurrence.
        val key = tmdbId?.let { "$it|$isMovie" } ?: "$title|$isMovie"
        entries.putIfAbsent(
            key,
            FilmographyEntry(
                title = title,
                year = release.take(4),
                posterUrl = poster,
                isMovie = isMovie,
                tmdbId = tmdbId,
                originalTitle = (item["original_title"] ?: item["original_name"])?.toString().orEmpty(),
            ),
        )
    }

    companion object {
        /**
         * Used when neither the constructor argument nor fromEnvironment supplies a gateway.
         */
        private const val DEFAULT_GATEWAY =
            "https://metadata-gateway.example"
        /**
         * Held in the companion object, so every DesktopTmdbClient instance shares this client and
         * its connections.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        /** Toplu `/ratings` yolu için daha uzun okuma süreli istemci. */
        private val batchClient: OkHttpClient = client.newBuilder()
            .readTimeout(45, TimeUnit.SECONDS)
            .build()
        /**
         * A single Gson instance shared by all instances for both encoding and decoding.
         */
        private val gson = Gson()

        /**
         * The system property takes precedence over the environment variable, and the environment
         * variable over the default.
         */
        fun fromEnvironment(db: DesktopDatabase?): DesktopTmdbClient {
            val gateway = System.getProperty("metadataGatewayUrl")
                ?: System.getenv("METADATA_GATEWAY_URL")
                ?: DEFAULT_GATEWAY
            return DesktopTmdbClient(db, gateway)
        }

        /**
         * Reads the block that certAppend(kind) added to the detail request and looks for a
         * certification for TR, then US, then GB. The first non-blank value wins and is cut to ten
         * characters. For example, a movie with no TR entry but a US release date certified
         * "PG-13" gives "PG-13".
         */
        private fun certOf(kind: String, d: Map<String, Any?>): String {
            val key = certAppend(kind)
            @Suppress("UNCHECKED_CAST")
            val results = (d[key] as? Map<String, Any?>)?.get("results") as? List<Map<String, Any?>>
                ?: return ""
            for (cc in listOf("TR", "US", "GB")) {
                if (kind == "movie") {
                    // Only the first results entry for the country is inspected, and inside its
                    // release_dates the first non-blank certification is used.
                    val rel = results.firstOrNull { it["iso_3166_1"] == cc }
                        ?.get("release_dates") as? List<Map<String, Any?>> ?: continue
                    val cert = rel.firstNotNullOfOrNull { it["certification"]?.toString()?.takeIf(String::isNotBlank) }
                    if (!cert.isNullOrBlank()) return cert.take(10)
                } else {
                    // TV ratings sit directly on the country entry under "rating".
                    val r = results.firstOrNull { it["iso_3166_1"] == cc }?.get("rating")?.toString()
                    if (!r.isNullOrBlank()) return r.take(10)
                }
            }
            return ""
        }

        /**
         * Shared by the append_to_response value and by certOf, so the requested and the parsed
         * key always agree.
         */
        private fun certAppend(kind: String) = if (kind == "movie") "release_dates" else "content_ratings"

        /**
         * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
         */
        private const val CACHE_TTL_MS = 30L * 24L * 60L * 60L * 1000L
    }
}
