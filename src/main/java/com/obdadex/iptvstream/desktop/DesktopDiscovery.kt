/*
 * Turns raw Xtream and M3U catalogue rows, held as string-keyed maps, into what the desktop
 * discovery screens show: release years, identity keys, deduplicated movie lists with attached
 * variants, series grouped from flat VOD rows, localized genre labels, live channel lists and
 * episode playback queues. Most helpers are pure functions over those maps. Title text flows
 * through cleanMediaTitle into the key, year and episode-base helpers, and the regexes further
 * down drive series detection and episode numbering. Live channels and episode queues build stream
 * URLs through UrlNormalizer from the active playlist's credentials. The genre canon maps are
 * built lazily on first lookup and then shared read-only.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopPlaylistSource
import com.obdadex.iptvstream.desktop.data.remote.DesktopM3uClient
import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient
import com.obdadex.iptvstream.desktop.util.MediaUtils.cleanMediaTitle
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

import java.text.Normalizer
import java.time.Year
import java.util.Locale

/**
 * Any 19xx or 20xx digit run with no word boundaries, so a date string such as 2019-05-01 yields
 * 2019.
 */
private val mediaYearPattern = Regex("""(?:19|20)\d{2}""")
/**
 * A year inside round or square brackets, such as "Dune (2021)" or "Dune [2021]"; group 1 holds
 * only the four digits.
 */
private val bracketedYearPattern = Regex("[\\(\\[]((?:19|20)\\d{2})[\\)\\]]")
/**
 * Case-insensitive whole-word release, codec and language tags, including Turkish dubbing and
 * subtitle words.
 */
private val editionPattern = Regex("""(?i)\b(?:2160p|1080p|720p|4k|uhd|fhd|hd|sd|hevc|h265|h264|hdr|web[ .-]?dl|bluray|blu[ .-]?ray|dublaj|dublajlı|altyazılı|dual|multi)\b""")

/** Up to [limit] items starting at [cycle], wrapping around the end of the list. */
fun <T> rotatingSelection(items: List<T>, cycle: Int, limit: Int): List<T> {
    // An empty list or a non-positive limit returns early; floorMod with a zero size would
    // otherwise throw ArithmeticException.
    if (items.isEmpty() || limit <= 0) return emptyList()
    // floorMod keeps the start non-negative for negative cycles: cycle -1 over 5 items starts at
    // index 4.
    val start = Math.floorMod(cycle, items.size)
    // The size is capped at the list size so no item repeats. With 5 items and limit 3, cycle 7
    // gives start 2 and indices 2, 3, 4, while cycle 9 gives indices 4, 0, 1.
    return List(minOf(items.size, limit)) { index -> items[(start + index) % items.size] }
}

/** Best-effort release year for Movies and Series from Xtream metadata/title text. */
fun desktopMediaYear(item: Map<String, Any?>): String {
    // Metadata fields are tried in this order, and the first field whose text contains a 19xx/20xx
    // run wins. A missing or non-matching field falls through to the next one.
    val explicit = listOf("verified_year", "year", "releaseDate", "releasedate").firstNotNullOfOrNull { key ->
        mediaYearPattern.find(item[key]?.toString().orEmpty())?.value
    }
    // A year found in metadata is returned as found. Only the bare title fallback below is
    // range-checked.
    if (!explicit.isNullOrBlank()) return explicit
    val title = item["name"]?.toString().orEmpty()
    // A bracketed year in the title beats a bare one, so "1917 (2019)" yields 2019 rather than
    // 1917.
    bracketedYearPattern.find(title)?.groupValues?.get(1)?.let { return it }
    // The upper bound is next year, so announced releases still get a year.
    val maximum = Year.now().value + 1
    // The first bare 19xx/20xx run in the title is kept only within 1930 to next year; otherwise
    // the result is an empty string. While the current year is well below 2048, "Blade Runner
    // 2049" yields an empty string because 2049 exceeds the bound.
    return mediaYearPattern.find(title)?.value?.toIntOrNull()?.takeIf { it in 1930..maximum }?.toString().orEmpty()
}

private fun cleanedTitleKey(item: Map<String, Any?>): String {
    val title = cleanMediaTitle(item["name"]?.toString().orEmpty())
    // Turkish lowercasing maps 'I' to dotless 'ı', so "IRON MAN" becomes "ıron man". Runs of
    // punctuation then collapse to single spaces. Every key built here uses the same locale, which
    // keeps keys comparable with each other.
    return title.lowercase(Locale("tr", "TR"))
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim().replace(Regex("\\s+"), " ")
}

/**
 * The key is the cleaned title plus the year, separated by '|'. Two items with the same title but
 * different years stay apart. Items with the same title and no year share a key ending in "|".
 */
fun desktopPresentationKey(item: Map<String, Any?>): String {
    val title = cleanedTitleKey(item)
    val year = desktopMediaYear(item)
    // A blank title falls back to the stream or series id, so untitled rows do not all collapse
    // into one key.
    return if (title.isBlank()) "id:${item["stream_id"] ?: item["series_id"]}" else "$title|$year"
}

/**
 * Uses the rating enricher's key whenever it returns one, and title plus year otherwise.
 */
fun desktopIdentityKey(item: Map<String, Any?>): String =
    DesktopRatingEnricher.ratingKey(item) ?: desktopPresentationKey(item)

/**
 * Artwork counts only when stream_icon or cover begins with "http", in any letter case.
 */
private fun hasArtwork(item: Map<String, Any?>): Boolean = listOf("stream_icon", "cover").any {
    item[it]?.toString()?.startsWith("http", ignoreCase = true) == true
}

/** Merge duplicate entries and keep the best-presented one, attaching the others as variants. */
fun deduplicateDesktopMedia(items: List<Map<String, Any?>>): List<Map<String, Any?>> {
    // Stage 1: entries sharing the same identity key.
    val variantsById = items.groupBy(::desktopIdentityKey)
    // Stage 2: identity groups sharing title and year are merged unless they carry different TMDB ids.
    val byPresentation = variantsById.values.groupBy { desktopPresentationKey(it.first()) }
        .flatMap { (_, groups) ->
            if (groups.size == 1) groups else {
                // Only positive TMDB ids are collected, across every member of all identity groups
                // that share one presentation key.
                val tmdbIds = groups.flatten().mapNotNull { desktopTmdbId(it)?.takeIf { id -> id > 0 } }
                    .distinct()
                // Zero or one distinct id means the groups are taken as one title and merged. Two
                // or more ids keep them apart, for example two remakes with the same title and
                // year but TMDB ids 10 and 20.
                if (tmdbIds.size <= 1) listOf(groups.flatten()) else groups
            }
        }
    // The score runs from 0 to 3. Artwork weighs 2 and a trusted rating weighs 1, so an item with
    // art but no rating (2) beats one with a rating but no art (1).
    val scopedQuality: (Map<String, Any?>) -> Int = { item ->
        (if (hasArtwork(item)) 2 else 0) + if (desktopTrustedRating(item) != null) 1 else 0
    }
    // Image URLs containing any of these words count as generic and are never used to join groups.
    val genericImage = Regex("(?i)(placeholder|no[-_ ]?image|default|blank|dummy|logo)")
    // Stage 3: groups with the same real artwork (query string ignored) and year are joined;
    // groups without usable artwork keep a key of their own.
    val posterYearKey = byPresentation.groupBy { group ->
        val artwork = group.firstNotNullOfOrNull { item ->
            desktopMediaImage(item).takeIf { url ->
                url.isNotBlank() && !genericImage.containsMatchIn(url)
            }
        }
        // desktopMediaYear returns four digits or an empty string, so the year part of the key is
        // empty when the year is unknown.
        val year = Regex("""\d{4}""").find(desktopMediaYear(group.first()))?.value.orEmpty()
        if (artwork != null) "art:${artwork.substringBefore('?')}|$year"
        else "raw:${desktopIdentityKey(group.maxBy(scopedQuality))}"
    }
    // Each final bucket is flattened into one list of items. Which buckets share it was settled by
    // the three staged groupings above.
    return posterYearKey.values.map { groups ->
        val group = groups.flatten()
        // maxBy returns the first of equal maxima, so input order decides between items with the
        // same score.
        val best = group.maxBy(scopedQuality)
        // The variants list includes the best item itself. A single-item group is returned
        // unchanged, without a variants key.
        if (group.size > 1) best + ("variants" to group) else best
    }
}

@JvmName("deduplicateDesktopMediaOf")
fun List<Map<String, Any?>>.deduplicateDesktopMedia(): List<Map<String, Any?>> = deduplicateDesktopMedia(this)

/** [deduplicateDesktopMedia] for maps without null values; the merged entries have none either. */
@Suppress("UNCHECKED_CAST")
@JvmName("deduplicateDesktopMediaNonNull")
fun deduplicateDesktopMedia(items: List<Map<String, Any>>): List<Map<String, Any>> {
    val wide: List<Map<String, Any?>> = items
    return deduplicateDesktopMedia(wide) as List<Map<String, Any>>
}

/**
 * Returns the attached variants when there are any, otherwise a one-item list of the item itself,
 * so callers always get at least one entry. List elements are cast to maps without being checked.
 */
@Suppress("UNCHECKED_CAST")
fun desktopMediaVariants(item: Map<String, Any?>): List<Map<String, Any?>> =
    (item["variants"] as? List<Map<String, Any?>>)?.takeIf { it.isNotEmpty() } ?: listOf(item)

/** Whether a VOD category name marks series content (e.g. V/S, dizi, weekday categories). */
fun desktopIsSeriesVodCategory(categoryName: String): Boolean {
    // Leading and trailing spaces are ignored, and an empty name is never a series category.
    val value = categoryName.trim()
    // Film words veto everything else, so "Dizi Filmleri" is not a series category even though it
    // contains "dizi".
    if (value.isEmpty() || vodFilmCategoryWord.containsMatchIn(value)) return false
    // Otherwise a series category is recognized by a "V/S"-style tag, a word starting with dizi, a
    // category made only of a weekday, or an English series word. For example, "TR V/S" and "Crime
    // Series" both qualify.
    return vodSeriesCategoryPattern.containsMatchIn(value) || vodWeekdayCategoryPattern.containsMatchIn(value) ||
        (vodEnglishSeriesWord.containsMatchIn(value) && !vodFilmCategoryWord.containsMatchIn(value))
}

/**
 * A VOD item is series-like when its category marks series or its name ends with an episode suffix;
 * names that are only a weekday plus filler words never are.
 */
fun desktopIsSeriesLikeVod(categoryName: String, rawName: String): Boolean {
    // Weekday stub names such as "Pazartesi TR" are rejected first, even when their category marks
    // series.
    if (desktopIsAirDayStubName(rawName)) return false
    // "Show S01E02" qualifies through its episode tail. "Movie 2019" does not, because the tail
    // pattern excludes a trailing year, unless the category marks series.
    return desktopIsSeriesVodCategory(categoryName) || vodEpisodeTailPattern.containsMatchIn(rawName)
}

/** True when the name consists only of weekday and filler tokens and contains at least one weekday. */
fun desktopIsAirDayStubName(rawName: String): Boolean {
    // The name is split on runs of non-letters and non-digits, so "Cuma - TR 1080p" gives the
    // tokens Cuma, TR and 1080p.
    val tokens = rawName.trim().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    // An empty name, or one made only of symbols, is not a stub.
    if (tokens.isEmpty()) return false
    var sawWeekday = false
    for (token in tokens) {
        if (vodAirDayStubWeekday.matches(token)) {
            sawWeekday = true
            continue
        }
        // Any token that is neither a weekday nor a filler word, such as a real title word,
        // disqualifies the name at once.
        if (!vodAirDayStubFiller.matches(token)) return false
    }
    // Filler alone, such as "TR HD", is not a stub; at least one weekday is required.
    return sawWeekday
}

/**
 * Matches "V/S"-style tags whose letters are separated by slashes, backslashes, bars, underscores,
 * dots or dashes, as well as vod/video followed by a series word, any word starting with dizi, and
 * bölüm or bölümler.
 */
private val vodSeriesCategoryPattern = Regex("""(?i)(^|[^\p{L}\p{N}])v[/\\|_.–—-]+s([^\p{L}\p{N}]|$)|(?:vod|video)[^\p{L}\p{N}]*(?:series|dizi|show|episode)|\bdizi\p{L}*|\bbölümler?\b""")
/**
 * Singular and plural forms, matched as whole words in any case.
 */
private val vodEnglishSeriesWord = Regex("""(?i)\b(?:series|shows?|episodes?|seasons?)\b""")
/**
 * Also matches the two-word phrase "long play"; the optional trailing s covers plurals such as
 * "films".
 */
private val vodFilmCategoryWord = Regex("""(?i)\b(?:film|filmleri|filmler|movie|movies|sinema|long\s+play)s?\b""")

// Weekday names in Turkish, English, German, French, Spanish, Italian, Portuguese, Dutch, Polish
// and Arabic (script and transliterated).
private val vodWeekdayName =
    "pazartesi|cumartesi|salı|sali|çarşamba|carsamba|perşembe|persembe|cuma|pazar|" +
        "monday|tuesday|wednesday|thursday|friday|saturday|sunday|" +
        "montag|dienstag|mittwoch|donnerstag|freitag|samstag|sonnabend|sonntag|" +
        "lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche|" +
        "lunes|martes|miércoles|miercoles|jueves|viernes|sábado|sabado|domingo|" +
        "lunedì|lunedi|martedì|martedi|mercoledì|mercoledi|giovedì|giovedi|venerdì|venerdi|sabato|domenica|" +
        "segunda|terça|terca|quarta|quinta|sexta|sábado|sabado|domingo|" +
        "maandag|dinsdag|woensdag|donderdag|vrijdag|zaterdag|zondag|" +
        "poniedziałek|poniedzialek|wtorek|środa|sroda|czwartek|piątek|piatek|sobota|niedziela|" +
        "الأحد|الاثنين|الاتنين|الثلاثاء|الأربعاء|الخميس|الجمعة|السبت|" +
        "احد|اثنين|ثلاثاء|اربعاء|خميس|جمعة|سبت|" +
        "ahad|ithnayn|itnayn|thulatha|thulata|talata|arbia|arbi|arba|khamis|jumuah|jumua|jumu|sabt|" +
        "alahad|alithnayn|althulatha|alarbia|alkhamis|aljumuah|aljumua|alsabt"

/**
 * Holds alternatives only, with no anchors. It is embedded inside the filler and stub regexes,
 * whose own anchors decide whether a whole token must match.
 */
private val vodLocalizedEpisodeWord =
    // Series/episode/season/day words in several languages.
    "s[eé]rie(?:n|s)?|[eé]pisod[\\p{L}\\p{N}]*|folg[\\p{L}\\p{N}]*|cap[íi]t[úu]l[\\p{L}\\p{N}]*|capitol[oi]|punta" +
        "t[\\p{L}\\p{N}]*|aflevering[\\p{L}\\p{N}]*|odcink[\\p{L}\\p{N}]*|saison[\\p{L}\\p{N}]*|stag" +
        "[\\p{L}\\p{N}]*|temporad[\\p{L}\\p{N}]*|seizoen[\\p{L}\\p{N}]*|feiras?|يوم|أيام|ايام|" +
        "حلق[\\p{L}\\p{N}]*|مسلس[\\p{L}\\p{N}]*"

// Words that may follow a weekday in a category name, such as "günleri"/"gunleri".
private val vodWeekdayFiller =
    "g[üu]n[\\p{L}\\p{N}]*|gunler[\\p{L}\\p{N}]*|günler[\\p{L}\\p{N}]*|" +
        "day[\\p{L}\\p{N}]*|böl[\\p{L}\\p{N}]*|bol[\\p{L}\\p{N}]*|ep\\.?[\\p{L}\\p{N}]*|" +
        "episode[\\p{L}\\p{N}]*|series|dizi[\\p{L}\\p{N}]*|sezon[\\p{L}\\p{N}]*|season[\\p{L}\\p{N}]*|" +
        "odak|$vodLocalizedEpisodeWord"

// A category name made of an optional short prefix, a weekday, and filler words only.
private val vodWeekdayCategoryPattern = Regex(
    """(?iu)^\s*(?:(?:[a-zçğıöşü]{2,4}|يوم)\s*[^\p{L}\p{N}]*\s*)?""" +
        "(?:$vodWeekdayName)" +
        "(?:[^\\p{L}\\p{N}]+(?:$vodWeekdayFiller))*" +
        "[^\\p{L}\\p{N}]*$"
)

// A weekday air-date tag at the start or the end of a title, optionally with a short tag word
// such as "tr" or "new"; the weekday must be separated from the title by non-word characters.
private val vodAirDayEdgePattern = Regex(
    """(?iu)^\s*(?:(?:tr|int|d|tv|yeni|new|al)\s+)?(?:$vodWeekdayName)[^\p{L}\p{N}]+""" +
        "|" +
        "[^\\p{L}\\p{N}]+(?:al\\s+)?(?:$vodWeekdayName)(?:\\s+(?:tr|int|d|tv|yeni|new|al))?\\s*$"
)

// A stub name is nothing but a weekday plus language/quality/season/episode tokens.
private val vodAirDayStubWeekday = Regex("""(?iu)^(?:$vodWeekdayName)$""")
/**
 * desktopIsAirDayStubName applies this to one token at a time with matches(), so an alternative
 * must cover the whole token. For example, "1080p", "2019", "s01e05", "e12" and "v2" all qualify.
 */
private val vodAirDayStubFiller = Regex(
    """(?iu)^(?:tr|en|de|fr|es|ar|ru|it|nl|pl|int|d|tv|al|hd|fhd|uhd|4k|sd|\d{3,4}p|(19|20)\d{2}|""" +
        "hdr|sdr|hevc|h\\.?26[45]|x26[45]|bluray|bdrip|brrip|dvdrip|web-?dl|webrip|remux|hdtv|" +
        "proper|repack|extended|uncut|directors?|imax|dublaj\\w*|dub\\w*|altyaz[ıi]\\w*|sub\\w*|" +
        "dual|multi|yeni|new|odak|v\\d{1,2}|g[üu]n\\w*|gunler\\w*|g[üu]nler\\w*|day\\w*|" +
        "b[öo]l[üu]m\\w*|bolum\\w*|ep\\.?\\w*|episode\\w*|e\\d{1,3}|sezon\\w*|season\\w*|" +
        "s\\d{1,2}(?:e\\d{1,3})?|$vodLocalizedEpisodeWord)$"
)

// Episode/season suffix at the end of a title: S01E02, 1x02, season/episode words, Turkish
// sezon/bölüm forms, ep. N, or a bare 3–4 digit number that is not a year.
private val vodEpisodeTailPattern = Regex(
    """(?i)[\s\-–—_.]*(?:s\d{1,2}\s*e\d{1,3}|\d{1,2}\s*[x×]\s*\d{1,3}|season\s*\d{1,2}\s*episode\s*\d{1,4}|episode\s*\d{1,4}|season\s*\d{1,2}|s\d{1,2}\s*$|\d{1,2}\s*\.?\s*sezon\s*\d{1,4}\s*\.?\s*bölüm|\d{1,4}\s*\.?\s*bölüm|bölüm\s*\d{1,4}|bolum\s*\d{1,4}|ep\.?\s*\d{1,4}|(?<!\d)(?:(?!19\d{2}$|20\d{2}$)\d{4}|\d{3})(?!\d))$"""
)

// Tried in order; group 1 is the episode number.
private val vodEpisodeNumPatterns = listOf(
    Regex("""(?i)s\d{1,2}\s*e(\d{1,3})"""),
    Regex("""(?i)\d{1,2}\s*[x×]\s*(\d{1,3})"""),
    Regex("""(?i)season\s*\d{1,2}\s*episode\s*(\d{1,4})"""),
    Regex("""(?i)episode\s*(\d{1,4})"""),
    Regex("""(?i)(\d{1,4})\s*\.?\s*bölüm"""), Regex("""(?i)bölüm\s*(\d{1,4})"""), Regex("""(?i)bolum\s*(\d{1,4})"""),
    Regex("""(?i)ep\.?\s*(\d{1,4})"""),
    // Bare trailing 3–4 digit number; a trailing year is excluded.
    Regex("""(?<!\d)((?:(?!19\d{2}\s*$|20\d{2}\s*$)\d{4}|\d{3}))(?!\d)\s*$"""),
)
/**
 * The three alternatives fill different groups: "2. sezon" fills group 1, "Season 3" fills group 2
 * and "S04E05" fills group 3.
 */
private val vodSeasonNumPattern = Regex("""(?i)(\d{1,2})\s*\.?\s*sezon|season\s*(\d{1,2})\b|s(\d{1,2})\s*e\d{1,3}""")

/** Lowercased series base used as the grouping key. */
fun desktopVodSeriesKey(rawName: String): String =
    (desktopVodEpisodeBase(rawName).ifBlank { cleanMediaTitle(rawName).ifBlank { rawName } })
        .lowercase(Locale("tr", "TR"))

/** Cleaned title without its episode suffix and weekday air-date tag. */
fun desktopVodEpisodeBase(rawName: String): String =
    vodAirDayEdgePattern.replace(
        vodEpisodeTailPattern.replace(cleanMediaTitle(rawName), ""), ""
    ).trim()

/**
 * The season defaults to 1 when no pattern matches. For example, "Show S02E07" gives 2.
 */
fun desktopVodSeasonNumber(rawName: String): Int {
    val match = vodSeasonNumPattern.find(rawName) ?: return 1
    // Groups that did not take part in the match hold empty strings, so the chained ifBlank calls
    // pick the one group that did.
    return match.groupValues[1].ifBlank { match.groupValues[2] }.ifBlank { match.groupValues[3] }.toIntOrNull() ?: 1
}

/**
 * The first pattern in list order that finds a number wins, and 0 means unknown. "Show 2x05" gives
 * 5 and "Show 125" gives 125, while "Show 2019" gives 0 because a trailing year is excluded.
 */
fun desktopVodEpisodeNumber(rawName: String): Int =
    vodEpisodeNumPatterns.firstNotNullOfOrNull { it.find(rawName)?.groupValues?.getOrNull(1)?.toIntOrNull() } ?: 0

/**
 * Groups flat VOD rows into series. A group is kept when it has at least two entries or one of its
 * rows is in a series-like category; rows of the other groups are returned as demoted.
 */
fun desktopGroupVodSeries(
    items: List<Map<String, Any?>>,
    catMap: Map<String, String> = emptyMap()
): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    // base is the display name taken from the first row seen for a key. episodes holds the
    // synthesized episode maps.
    data class Group(val base: String, val episodes: MutableList<Map<String, Any?>>)
    // Linked maps keep first-seen order, so shows and demoted rows come out in the input order of
    // each group's first member.
    val groups = linkedMapOf<String, Group>()
    // Holds the original rows per key, alongside the groups, for artwork, categories and demotion.
    val memberships = linkedMapOf<String, MutableList<Map<String, Any?>>>()
    items.forEach { item ->
        val name = item["name"]?.toString().orEmpty()
        /**
         * The display base uses the same fallback chain as the key, and the key is this base
         * lowercased. So "Show S01E01" and "show s01e02" share a group, which is named after
         * whichever row came first.
         */
        val base = desktopVodEpisodeBase(name).ifBlank { cleanMediaTitle(name).ifBlank { name } }
        val key = desktopVodSeriesKey(name)
        /**
         * Each row becomes a map shaped like an Xtream episode entry. It takes its id from
         * stream_id or id, stores the numbers as strings, defaults the extension to mp4 and puts
         * the artwork in info.movie_image. Its stream_kind is "movie", so buildDesktopEpisodeQueue
         * builds a movie URL for it.
         */
        groups.getOrPut(key) { Group(base, mutableListOf()) }.episodes += mapOf(
            "id" to (item["stream_id"] ?: item["id"] ?: ""),
            "episode_num" to desktopVodEpisodeNumber(name).toString(),
            "season_num" to desktopVodSeasonNumber(name).toString(),
            "container_extension" to item["container_extension"]?.toString()?.ifBlank { null }.orEmpty().ifBlank { "mp4" },
            "title" to name,
            "info" to mapOf("movie_image" to (item["stream_icon"]?.toString()?.takeIf { it.startsWith("http", true) }
                ?: item["cover"]?.toString()?.takeIf { it.startsWith("http", true) }.orEmpty())),
            "stream_kind" to "movie",
        )
        /**
         * Keeps the untouched row so a demoted group can be returned exactly as it came in.
         */
        memberships.getOrPut(key) { mutableListOf() } += item
    }
    val shows = mutableListOf<Map<String, Any?>>()
    val demoted = mutableListOf<Map<String, Any?>>()
    groups.forEach { (key, group) ->
        val episodes = group.episodes
        // Inside this loop, items means the group's member rows, which shadows the function
        // parameter.
        val items = memberships[key].orEmpty()
        // A group with a single row survives only if one of its members is in a series-like
        // category. Otherwise its rows go back as ordinary movies.
        if (episodes.size < 2 && !items.any { desktopIsSeriesVodCategory(it["category_name"]?.toString().orEmpty()) }) {
            demoted += items
            return@forEach
        }
        // Picks the first member that has http artwork, or the first member when none has any.
        // That row becomes the base map that the show fields are layered onto.
        val best = items.maxByOrNull { if (it["stream_icon"]?.toString()?.startsWith("http", true) == true ||
                it["cover"]?.toString()?.startsWith("http", true) == true) 1 else 0 }.orEmpty()
        // Collect every member's category ids and names, plus the names of known ids from catMap.
        val categories = linkedSetOf<String>()
        // Holds category names, which are added to the same category_ids list as the ids below.
        val categoryNamesForSeries = linkedSetOf<String>()
        items.forEach { item ->
            item["category_id"].normalizedXtreamId().takeIf(String::isNotBlank)?.let(categories::add)
            (item["category_ids"] as? List<*>)?.mapNotNull { value -> value.normalizedXtreamId().takeIf(String::isNotBlank) }
                ?.let(categories::addAll)
            // Only non-blank names are kept, and the linked set drops repeats across members.
            item["category_name"]?.toString()?.takeIf(String::isNotBlank)?.let(categoryNamesForSeries::add)
        }
        // catMap supplies names for ids that members carry only as ids.
        catMap.forEach { (id, name) ->
            if (id in categories && name.isNotBlank()) categoryNamesForSeries += name
        }
        // The right-hand map overrides best's name, series_id, category_ids and vod_episodes.
        // series_id is "vodgrp_" plus the key's hashCode in unsigned hex, so the same key always
        // gives the same id. Episodes are sorted by season and then by episode, with unparsable
        // values counting as 1 and 0.
        shows += best + mapOf(
            "name" to group.base,
            "series_id" to "vodgrp_${key.hashCode().toUInt().toString(16)}",
            "category_ids" to (categories + categoryNamesForSeries).toList(),
            "vod_episodes" to episodes.sortedWith(compareBy({ it["season_num"].toString().toIntOrNull() ?: 1 },
                { it["episode_num"].toString().toIntOrNull() ?: 0 }))
        )
    }
    // The first element holds the grouped shows, and the second holds the original rows of groups
    // that were not kept.
    return shows to demoted
}

/** Series keys that flat VOD grouping keeps: seen at least twice or in a series-like category. */
fun desktopKeptVodSeriesKeys(items: List<Map<String, Any?>>): Set<String> {
    // Uses the same key as desktopGroupVodSeries, so the returned set matches the groups that
    // function keeps.
    val counts = items.groupingBy { desktopVodSeriesKey(it["name"]?.toString().orEmpty()) }.eachCount()
    val categoryConfirmed = items.filter { desktopIsSeriesVodCategory(it["category_name"]?.toString().orEmpty()) }
        .mapTo(mutableSetOf()) { desktopVodSeriesKey(it["name"]?.toString().orEmpty()) }
    // counts[it] is always present because the filter iterates over counts.keys. The linked set
    // keeps first-seen order.
    return counts.keys.filterTo(linkedSetOf()) { it in categoryConfirmed || counts[it]!! >= 2 }
}

/** Short label of the quality/language tags found in the name, plus the item's source. */
fun desktopVariantLabel(item: Map<String, Any?>): String {
    // Falls back to this trimmed name when no tag is found.
    val raw = item["name"]?.toString().orEmpty()
    val tags = linkedSetOf<String>()
    // Tags are added in order of appearance, and the linked set drops repeats, so "TR … Türkçe"
    // yields a single TR.
    desktopVariantTagPattern.findAll(raw).forEach { match ->
        val normalized = match.value.uppercase(Locale.ROOT)
        tags += when {
            // Bare resolution digits get a P appended, so "1080" becomes "1080P". "1080p" is
            // already "1080P" and falls through to the else branch.
            normalized.matches(Regex("\\d{3,4}")) -> "${normalized}P"
            normalized == "4K" || normalized == "UHD" -> "4K"
            normalized == "TÜRKÇE" || normalized == "TURKCE" || normalized == "TR" -> "TR"
            normalized == "EN" || normalized == "ENG" || normalized == "ENGLISH" -> "EN"
            normalized == "DE" || normalized == "GER" -> "DE"
            normalized.startsWith("DUBLAJ") -> "DUBLAJ"
            normalized.startsWith("ALTYAZ") || normalized == "SUB" || normalized == "SUBBED" -> "ALTYAZILI"
            else -> normalized
        }
    }
    // The source name is appended last, after all name tags.
    item["_source"]?.toString()?.takeIf { it.isNotBlank() }?.let(tags::add)
    // For example, "Dune 1080p TR" with _source "B" gives "1080P • TR • B".
    return if (tags.isEmpty()) raw.trim() else tags.joinToString(" • ")
}

/**
 * Lookarounds on letters and digits are used instead of \b, so Turkish letters count as word
 * characters and "tr" inside "trailer" does not match.
 */
private val desktopVariantTagPattern = Regex(
    "(?i)(?<![\\p{L}\\p{N}])(2160p?|4k|uhd|fhd|1080p?|720p?|540p?|480p?|360p?|hd|" +
        "sd|hdr|sdr|" + "t" + "ürkçe|turkce|dublaj|dublajlı|dublajli|altyazı|altyazi|altyazılı|altyazili|sub|subbed|dubbed|dual|multi|tr|en|eng|english|" +
        "de|ger|fr|es|ar|ru|it|nl|pl)(?![\\p{L}\\p{N}])")

/** Verified rating, only when it lies in [1.0, 9.95) and is backed by at least 100 votes. */
fun desktopTrustedRating(item: Map<String, Any?>): Double? {
    // Both values must be Number instances; strings are not parsed and yield null.
    val value = item["verified_rating"] as? Number ?: return null
    val votes = item["verified_votes"] as? Number ?: return null
    // For example, 7.4 with 250 votes gives 7.4, while 9.97, or 7.4 with 80 votes, gives null.
    return value.toDouble().takeIf { it >= 1.0 && it < 9.95 && votes.toInt() >= 100 }
}

/** Rating shown on cards: enricher rating, else a positive TMDB override rating, else the trusted rating. */
fun desktopEffectiveRating(item: Map<String, Any?>): Double? {
    // An enricher rating returns at once. A NaN rating returns null without consulting the
    // overrides or the trusted rating.
    DesktopRatingEnricher.rating(item)?.let { return it.takeIf { rating -> !rating.isNaN() } }
    // A zero or negative override rating falls through to the trusted rating.
    DesktopTmdbOverrides.details(item)?.rating?.takeIf { it > 0 }?.let { return it }
    return desktopTrustedRating(item)
}

@JvmName("desktopEffectiveRatingOf")
fun Map<String, Any?>.desktopEffectiveRating(): Double? = desktopEffectiveRating(this)

/** Year from the TMDB override when present, otherwise from the item's own metadata. */
fun desktopEffectiveYear(item: Map<String, Any?>): String =
    DesktopTmdbOverrides.details(item)?.year?.takeIf { it.isNotBlank() } ?: desktopMediaYear(item)

/** Evenly spaced sample of items with artwork, preferring those that have a TMDB id. */
fun desktopShowcaseSample(items: List<Map<String, Any?>>, limit: Int): List<Map<String, Any?>> {
    // Art counts only when one of these fields begins with "http", in any letter case.
    fun hasArt(item: Map<String, Any?>) = listOf("verified_poster", "poster_url", "stream_icon", "cover", "cover_big", "movie_image")
        .any { item[it]?.toString()?.startsWith("http", true) == true }
    // Items with both a tmdb_id and art are preferred; any item with art is used only when none
    // has both. Items without art never appear.
    val ordered = items.filter { it["tmdb_id"] != null && hasArt(it) }.ifEmpty { items.filter(::hasArt) }
    // When there are no more candidates than the limit, all of them are returned in order.
    if (ordered.size <= limit) return ordered
    // For example, 10 candidates with limit 4 give a step of 2.5 and indices 0, 2, 5 and 7. The
    // minOf guards the last index against rounding.
    val step = ordered.size.toDouble() / limit
    return List(limit) { index -> ordered[minOf((index * step).toInt(), ordered.lastIndex)] }
}

// Canonical English genre keys with labels in tr, en, de, fr, es and ar.
val desktopGenreNames: Map<String, Map<String, String>> = mapOf(
    "action" to mapOf("tr" to "Aksiyon", "en" to "Action", "de" to "Action", "fr" to "Action", "es" to "Acción", "ar" to "أكشن"),
    "adventure" to mapOf("tr" to "Macera", "en" to "Adventure", "de" to "Abenteuer", "fr" to "Aventure", "es" to "Aventura", "ar" to "مغامرة"),
    "animation" to mapOf("tr" to "Animasyon", "en" to "Animation", "de" to "Animation", "fr" to "Animation", "es" to "Animación", "ar" to "رسوم متحركة"),
    "comedy" to mapOf("tr" to "Komedi", "en" to "Comedy", "de" to "Komödie", "fr" to "Comédie", "es" to "Comedia", "ar" to "كوميديا"),
    "crime" to mapOf("tr" to "Suç", "en" to "Crime", "de" to "Krimi", "fr" to "Crime", "es" to "Crimen", "ar" to "جريمة"),
    "documentary" to mapOf("tr" to "Belgesel", "en" to "Documentary", "de" to "Dokumentation", "fr" to "Documentaire", "es" to "Documental", "ar" to "وثائقي"),
    "drama" to mapOf("tr" to "Dram", "en" to "Drama", "de" to "Drama", "fr" to "Drame", "es" to "Drama", "ar" to "دراما"),
    "family" to mapOf("tr" to "Aile", "en" to "Family", "de" to "Familie", "fr" to "Famille", "es" to "Familia", "ar" to "عائلي"),
    "fantasy" to mapOf("tr" to "Fantastik", "en" to "Fantasy", "de" to "Fantasy", "fr" to "Fantastique", "es" to "Fantasía", "ar" to "فانتازيا"),
    "history" to mapOf("tr" to "Tarih", "en" to "History", "de" to "Geschichte", "fr" to "Histoire", "es" to "Historia", "ar" to "تاريخي"),
    "horror" to mapOf("tr" to "Korku", "en" to "Horror", "de" to "Horror", "fr" to "Horreur", "es" to "Terror", "ar" to "رعب"),
    "music" to mapOf("tr" to "Müzik", "en" to "Music", "de" to "Musik", "fr" to "Musique", "es" to "Música", "ar" to "موسيقى"),
    "mystery" to mapOf("tr" to "Gizem", "en" to "Mystery", "de" to "Mystery", "fr" to "Mystère", "es" to "Misterio", "ar" to "غموض"),
    "romance" to mapOf("tr" to "Romantik", "en" to "Romance", "de" to "Liebesfilm", "fr" to "Romance", "es" to "Romance", "ar" to "رومانسي"),
    "science fiction" to mapOf("tr" to "Bilim Kurgu", "en" to "Science Fiction", "de" to "Science-Fiction", "fr" to "Science-fiction", "es" to "Ciencia ficción", "ar" to "خيال علمي"),
    "tv movie" to mapOf("tr" to "TV Film", "en" to "TV Movie", "de" to "TV-Film", "fr" to "Téléfilm", "es" to "Película de TV", "ar" to "فيلم تلفزيوني"),
    "thriller" to mapOf("tr" to "Gerilim", "en" to "Thriller", "de" to "Thriller", "fr" to "Thriller", "es" to "Suspense", "ar" to "إثارة"),
    "war" to mapOf("tr" to "Savaş", "en" to "War", "de" to "Krieg", "fr" to "Guerre", "es" to "Guerra", "ar" to "حرب"),
    "western" to mapOf("tr" to "Vahşi Batı", "en" to "Western", "de" to "Western", "fr" to "Western", "es" to "Western", "ar" to "غربي"),
    "politics" to mapOf("tr" to "Politik", "en" to "Politics", "de" to "Politik", "fr" to "Politique", "es" to "Política", "ar" to "سياسة"),
    "war & politics" to mapOf("tr" to "Savaş & Politik", "en" to "War & Politics", "de" to "Krieg & Politik", "fr" to "Guerre & Politique", "es" to "Guerra & Política", "ar" to "حرب وسياسة"),
    "action & adventure" to mapOf("tr" to "Aksiyon & Macera", "en" to "Action & Adventure", "de" to "Action & Abenteuer", "fr" to "Action & Aventure", "es" to "Acción & Aventura", "ar" to "أكشن ومغامرة"),
    "sci-fi & fantasy" to mapOf("tr" to "Bilim Kurgu & Fantastik", "en" to "Sci-Fi & Fantasy", "de" to "Sci-Fi & Fantasy", "fr" to "SF & Fantastique", "es" to "Ciencia ficción & Fantasía", "ar" to "خيال علمي وفانتازيا"),
    "kids" to mapOf("tr" to "Çocuk", "en" to "Kids", "de" to "Kinder", "fr" to "Enfants", "es" to "Infantil", "ar" to "أطفال"),
    "news" to mapOf("tr" to "Haber", "en" to "News", "de" to "Nachrichten", "fr" to "Actualités", "es" to "Noticias", "ar" to "أخبار"),
    "reality" to mapOf("tr" to "Reality", "en" to "Reality", "de" to "Reality", "fr" to "Téléréalité", "es" to "Telerrealidad", "ar" to "واقعي"),
    "soap" to mapOf("tr" to "Pembe Dizi", "en" to "Soap", "de" to "Soap", "fr" to "Soap", "es" to "Telenovela", "ar" to "مسلسلات"),
    "talk" to mapOf("tr" to "Talk Show", "en" to "Talk", "de" to "Talkshow", "fr" to "Talk-show", "es" to "Talk show", "ar" to "حواري"),
    "sport" to mapOf("tr" to "Spor", "en" to "Sport", "de" to "Sport", "fr" to "Sport", "es" to "Deportes", "ar" to "رياضة"),
)

// Extra spellings mapped to canonical genre keys.
private val desktopGenreAliases: Map<String, String> = mapOf(
    "sci-fi" to "science fiction", "scifi" to "science fiction", "science-fiction" to "science fiction",
    "sci fi" to "science fiction", "bilimkurgu" to "science fiction", "bilim-kurgu" to "science fiction",
    "tv film" to "tv movie", "tv-film" to "tv movie", "tvfilme" to "tv movie",
    "politik" to "politics", "politika" to "politics", "siyaset" to "politics",
    "savaş ve politika" to "war & politics", "savas ve politika" to "war & politics",
    "war politics" to "war & politics", "savaş politik" to "war & politics",
    "aksiyon macera" to "action & adventure", "aksiyon ve macera" to "action & adventure", "action adventure" to "action & adventure",
    "bilim kurgu fantastik" to "sci-fi & fantasy", "bilim kurgu ve fantastik" to "sci-fi & fantasy",
    "bilim kurgu fantezi" to "sci-fi & fantasy", "sci fi fantasy" to "sci-fi & fantasy",
    "çocuk" to "kids", "cocuk" to "kids", "çocuklar" to "kids", "kid" to "kids",
    "haber" to "news", "haberler" to "news",
    "reality show" to "reality", "yarışma" to "reality",
    "pembe dizi" to "soap", "telenovela" to "soap",
    "talk show" to "talk", "talkshow" to "talk", "sohbet" to "talk",
    "spor" to "sport", "sportlar" to "sport",
    "polisiye" to "mystery", "detective" to "mystery", "dedektif" to "mystery",
)

// Aliases, canon keys and lowercased labels mapped to their canon key.
private val desktopGenreCanonMap: Map<String, String> by lazy {
    // Aliases go in first, followed by canon keys and labels. On a clash the later put wins, so a
    // label overrides an alias with the same text.
    buildMap {
        desktopGenreAliases.forEach { (alias, canon) -> put(alias, canon) }
        desktopGenreNames.forEach { (canon, labels) ->
            put(canon, canon)
            // Labels are lowercased with the root locale; Arabic labels have no case and go in
            // unchanged.
            labels.values.forEach { put(it.lowercase(Locale.ROOT), canon) }
        }
    }
}

// The same map keyed by folded text.
private val desktopGenreCanonMapFolded: Map<String, String> by lazy {
    // Keys are folded the same way as the lookup input, so "Acción" matches the input "accion". If
    // two keys fold to the same text, the last one wins.
    desktopGenreCanonMap.mapKeys { (key, _) -> desktopFoldGenreText(key) }
}

/**
 * Hyphens, underscores, dots and commas become spaces before the lookup.
 */
private val desktopGenreSeparators = Regex("[-_.,]")

/** Lowercase and strip combining marks. */
fun desktopFoldGenreText(raw: String): String =
    Normalizer.normalize(raw.lowercase(Locale.ROOT), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

/** Folded text with every run of non-letters/digits collapsed to a single space. */
fun desktopFoldTitleText(raw: String): String =
    desktopFoldGenreText(raw).replace(Regex("[^\\p{L}\\p{N}]+"), " ").replace(Regex("\\s+"), " ").trim()

/** Canonical genre key for provider text, or the cleaned text when the genre is unknown. */
fun desktopGenreCanon(raw: String): String {
    // The input is trimmed and folded before separators are replaced and spaces collapsed. For
    // example, " Bilim-Kurgu " becomes "bilim kurgu", which maps through the Turkish label to
    // "science fiction".
    val folded = desktopFoldGenreText(raw.trim())
    val spaced = folded.replace(desktopGenreSeparators, " ").replace(Regex("\\s+"), " ")
    // Unknown text comes back folded and spaced rather than unchanged, so "Anime" gives "anime".
    return desktopGenreCanonMapFolded[spaced] ?: spaced
}

/**
 * True only when the canon result is a key of desktopGenreNames.
 */
fun desktopGenreIsKnown(raw: String): Boolean = desktopGenreCanon(raw) in desktopGenreNames

/** Label in the given language, falling back to English and then to the raw text. */
fun desktopGenreLabel(raw: String, languageCode: String): String {
    val canon = desktopGenreCanon(raw)
    val names = desktopGenreNames[canon]
    // "Komedi" with "de" gives "Komödie". Unknown text returns the trimmed original, keeping its
    // casing.
    return names?.get(languageCode) ?: names?.get("en") ?: raw.trim()
}

/** Raw text, canon key and every localized label of a genre. */
fun desktopGenreVariants(raw: String): List<String> {
    val canon = desktopGenreCanon(raw)
    // Useful for matching a genre in any language. "Dram" gives Dram, drama, Dram, Drama and so
    // on, and distinct removes the repeats.
    return (listOf(raw.trim(), canon) + desktopGenreNames[canon].orEmpty().values).distinct()
}

/** Turkish label for a genre. */
fun desktopGenreTurkish(genre: String): String = desktopGenreLabel(genre, "tr")

/** Live channels of the active playlist, deduplicated by URL and numbered where the source has no number. */
fun desktopLoadLiveChannels(db: DesktopDatabase): List<DesktopLiveChannelRef> {
    // Any failure reading the active source yields an empty list instead of an exception.
    val source = runCatching { db.getActivePlaylistSource() }.getOrNull() ?: return emptyList()
    // M3U sources read stored channel rows; any other source type is used as Xtream credentials.
    val refs = if (source.type == "M3U_URL") {
        // When an active playlist id is available, its rows come from
        // ensureDesktopM3uChannelsForPlaylist. Otherwise the stored active channels are read, and
        // a failure gives an empty list.
        val pid = runCatching { db.getOrActivatePlaylist()?.first }.getOrNull()
        val rows = if (pid != null) {
            ensureDesktopM3uChannelsForPlaylist(db, pid, source.url)
        } else {
            runCatching { db.loadActiveM3uChannels() }.getOrDefault(emptyList())
        }
        rows.mapNotNull { ch ->
            val url = ch["direct_url"]?.toString().orEmpty()
            val group = ch["category_id"]?.toString().orEmpty()
            val name = ch["name"]?.toString().orEmpty()
            // Only rows with a URL that desktopCategorizeM3u classifies as "live" are kept. The
            // group text serves as both the category id and the category name.
            if (url.isNotBlank() && desktopCategorizeM3u(group, name, url) == "live") {
                DesktopLiveChannelRef(name, url, ch["stream_icon"]?.toString().orEmpty(),
                    liveChannelNumber(ch["num"]), group, group)
            } else null
        }
    } else {
        val client = DesktopXtreamClient(source.url, source.username, source.password)
        // A failed or throwing authentication yields an empty list.
        if (!runCatching { client.authenticate() }.getOrDefault(false)) return emptyList()
        // The normalized server base is used only to build URLs for streams that have no
        // direct_url.
        val base = UrlNormalizer.normalizeServerUrl(source.url)
        // If fetching categories fails, the map is simply empty and channels get blank category
        // names.
        val catNames = runCatching { client.getLiveCategories() }.getOrDefault(emptyList())
            .associate { it["category_id"].normalizedXtreamId() to it["category_name"]?.toString().orEmpty() }
        client.getLiveStreams().mapNotNull { ch ->
            val url = ch["direct_url"]?.toString().orEmpty().ifBlank {
                UrlNormalizer.buildStreamUrl(base, source.username, source.password, "live",
                    ch["stream_id"].normalizedXtreamId(), client.preferredLiveExtension())
            }
            // Rows whose URL is still blank are dropped.
            if (url.isBlank()) null else {
                // The same normalized id form is used as the key of catNames, so lookups line up.
                val catId = ch["category_id"].normalizedXtreamId()
                DesktopLiveChannelRef(ch["name"]?.toString().orEmpty(), url, ch["stream_icon"]?.toString().orEmpty(),
                    liveChannelNumber(ch["num"]), catId, catNames[catId].orEmpty())
            }
        }
    }
    // Deduplication keeps the first row for each URL, and numbering happens afterwards. A channel
    // without a number gets its 1-based position in the deduplicated list, so the third channel
    // gets 3.
    return refs.distinctBy { it.url }
        .mapIndexed { index, ref -> if (ref.num > 0) ref else ref.copy(num = index + 1) }
}

/**
 * Non-numeric, zero or negative values become 0, which the numbering step above treats as
 * unnumbered.
 */
private fun liveChannelNumber(value: Any?): Int =
    value?.toString()?.toIntOrNull()?.takeIf { it > 0 } ?: 0

/** Shorthand for [UrlNormalizer.normalizeXtreamId]. */
private fun Any?.normalizedXtreamId(): String = UrlNormalizer.normalizeXtreamId(this)

/**
 * True when [id] occurs in the URL as a whole segment: preceded by the start, '/', '?' or '&' and
 * followed by the end, '.', '/', '?', '#' or '&', so part of a longer number never counts.
 */
fun desktopHistoryUrlMatchesId(historyUrl: String?, id: String): Boolean {
    // A null or blank URL, or a blank id, never matches.
    if (historyUrl.isNullOrBlank() || id.isBlank()) return false
    val url = historyUrl.trim()
    var from = 0
    while (true) {
        // For example, id "12" in "…/series/u/p/12.mkv" matches. In "…/112.mkv" the character
        // before it is '1', so that occurrence is rejected.
        val at = url.indexOf(id, from)
        if (at < 0) return false
        val beforeOk = at == 0 || url[at - 1] in "/?&"
        val afterOk = at + id.length >= url.length || url[at + id.length] in "./?#&"
        if (beforeOk && afterOk) return true
        // Advancing by one character, rather than by the id's length, also finds overlapping
        // occurrences.
        from = at + 1
    }
}

/**
 * The number is cut at the first dot, so "3.0" gives 3; non-numeric values give null.
 */
private fun episodeNumberOrNull(episode: Map<String, Any?>): Int? =
    episode["episode_num"]?.toString()?.substringBefore('.')?.toIntOrNull()

/**
 * Flattens episodes by season into a playback queue. [credentials] holds server URL, username
 * and password; any other size yields an empty queue.
 */
@Suppress("UNCHECKED_CAST")
fun buildDesktopEpisodeQueue(
    episodesBySeason: Map<String, Any?>,
    credentials: List<String>,
    seriesCover: String = "",
    seriesName: String = "",
): List<DesktopEpisodePlayback> {
    // The list order is server URL, username and password.
    if (credentials.size != 3) return emptyList()
    val base = UrlNormalizer.normalizeServerUrl(credentials[0])
    // Seasons sort numerically, and non-numeric keys follow all numeric ones in text order. Within
    // a season, episodes without a parsable number go last.
    return episodesBySeason.entries
        .sortedWith(compareBy<Map.Entry<String, Any?>>(
            // Compare integers. Lexicographic order would place 10 before 2.
            { it.key.toIntOrNull() ?: Int.MAX_VALUE }, { it.key },
        ))
        .flatMap { (season, value) ->
            (value as? List<*>).orEmpty().mapNotNull { it as? Map<String, Any?> }
                .sortedBy { episodeNumberOrNull(it) ?: Int.MAX_VALUE }
                .mapNotNull { episode ->
                    val id = episode["id"].normalizedXtreamId().ifBlank { return@mapNotNull null }
                    // Non-map entries were dropped earlier, and episodes with a blank id are
                    // skipped above.
                    val info = episode["info"] as? Map<String, Any?>
                    // An episode without a number gets 0, which the label shows as "—".
                    val number = episodeNumberOrNull(episode) ?: 0
                    // Container extension from the episode or its info when it looks valid, else mp4.
                    val ext = episode["container_extension"]?.toString()?.lowercase()?.takeIf {
                        // The extension must be 2 to 5 lowercase letters or digits, so "MKV"
                        // becomes "mkv" and passes, while a blank value falls back to info and
                        // then to mp4.
                        it.matches(Regex("[a-z0-9]{2,5}"))
                    } ?: info?.get("container_extension")?.toString()?.lowercase()
                        ?.takeIf { it.matches(Regex("[a-z0-9]{2,5}")) }
                        ?: "mp4"
                    // A stored "Episode N" / "N. Bölüm" title is not the episode's real title —
                    // show such (and empty) titles without one, the label already numbers it.
                    val rawTitle = cleanDesktopEpisodeTitle(
                        episode["title"]?.toString()?.takeIf(String::isNotBlank).orEmpty(), seriesName)
                        .takeIf { it.isNotBlank() && !it.matches(
                            Regex("(?i)(episode|bölüm|bolum|ep)?\\s*\\d{1,4}")) }
                    // Image fields are tried in priority order, and only values beginning with
                    // "http" count.
                    val image = listOf(info?.get("movie_image"), info?.get("still_path"),
                        info?.get("cover_big"), info?.get("cover")).firstNotNullOfOrNull { value ->
                        value?.toString()?.takeIf { it.startsWith("http", ignoreCase = true) }
                    }
                    // An episode may carry its own movie/live kind; anything else plays as series.
                    val kind = (episode["stream_kind"]?.toString())
                        ?.takeIf { it == "movie" || it == "live" } ?: "series"
                    // Season "1", episode 3 and title "Pilot" give "S01 · E03 · Pilot". An
                    // unnumbered, untitled episode gives "S01 · —".
                    val label = "S${season.padStart(2, '0')} · " +
                        (if (number > 0) "E${number.toString().padStart(2, '0')}" else "—") +
                        rawTitle?.let { " · $it" }.orEmpty()
                    // Rows built by desktopGroupVodSeries carry the kind "movie", so they get
                    // movie URLs here.
                    val url = UrlNormalizer.buildStreamUrl(
                        base, credentials[1], credentials[2], kind, id, ext)
                    // Without an episode image the series cover is used.
                    DesktopEpisodePlayback(id, label, url, season, number, image ?: seriesCover)
                }
        }
}

/** Gradient placeholder painter for missing artwork, remembered per color pair. */
@Composable
fun rememberDesktopArtFallback(): Painter {
    // The fallback uses the theme's surfaceVariant as its base color.
    val surface = MaterialTheme.colorScheme.surfaceVariant
    // The primary color at 30% alpha serves as the second gradient color.
    val primary = MaterialTheme.colorScheme.primary.copy(alpha = .30f)
    // The painter is keyed on both colors, so a theme change creates a new one while
    // recompositions reuse it.
    return remember(surface, primary) { DesktopArtFallbackPainter(surface, primary) }
}

/** Positive TMDB id of an item, from its tmdb_id or tmdb field; null when it has none. */
fun desktopTmdbId(item: Map<String, Any?>): Int? = listOf("tmdb_id", "tmdb").firstNotNullOfOrNull { key ->
    UrlNormalizer.normalizeXtreamId(item[key]).toIntOrNull()?.takeIf { it > 0 }
}

@JvmName("desktopTmdbIdOf")
fun Map<String, Any?>.desktopTmdbId(): Int? = desktopTmdbId(this)

/** First http artwork of an item, verified poster first; empty when it has none. */
fun desktopMediaImage(item: Map<String, Any?>): String =
    listOf("verified_poster", "poster_url", "stream_icon", "cover", "cover_big", "movie_image").firstNotNullOfOrNull { key ->
        item[key]?.toString()?.trim()?.takeIf { it.startsWith("http", ignoreCase = true) }
    }.orEmpty()

private val m3uVodExtension = Regex("""\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm|mpg|mpeg)$""")
private val m3uEpisodePattern = Regex("""(?i)\bS\d{1,2}\s*E\d{1,4}\b""")

/**
 * Kind of an M3U entry: "series", "movies" or "live". Xtream-style paths decide first; otherwise
 * a file URL is a movie unless its name or group marks an episode, and a stream is live.
 */
fun desktopCategorizeM3u(group: String, name: String, url: String): String {
    val path = url.substringBefore('?').lowercase(Locale.ROOT)
    return when {
        "/series/" in path -> "series"
        "/movie/" in path -> "movies"
        "/live/" in path -> "live"
        !m3uVodExtension.containsMatchIn(path) -> "live"
        m3uEpisodePattern.containsMatchIn(name) || desktopIsSeriesVodCategory(group) -> "series"
        else -> "movies"
    }
}

/** An episode title without the series name and the SxxEyy marker in front of it. */
fun cleanDesktopEpisodeTitle(title: String, seriesName: String): String {
    var clean = title.trim()
    val series = seriesName.trim()
    if (series.isNotEmpty() && clean.startsWith(series, ignoreCase = true)) clean = clean.substring(series.length)
    clean = clean.replace(Regex("""(?i)^[\s\-–:|.]*S\d{1,2}\s*E\d{1,4}"""), "")
    return clean.trim().trim('-', '–', ':', '|', '.').trim()
}

/**
 * The stored channel rows of an M3U playlist; when none are stored yet, the playlist is
 * downloaded from [url] and its channels are saved first.
 */
fun ensureDesktopM3uChannelsForPlaylist(db: DesktopDatabase, playlistId: String, url: String): List<Map<String, Any?>> {
    val stored = runCatching { db.loadM3uChannels(playlistId) }.getOrDefault(emptyList())
    if (stored.isNotEmpty() || url.isBlank()) return stored
    val channels = runCatching { DesktopM3uClient().download(url) }.getOrNull() ?: return stored
    runCatching { db.replacePlaylistChannels(playlistId, channels) }
    return runCatching { db.loadM3uChannels(playlistId) }.getOrDefault(emptyList())
}

/** Channel rows of the active M3U source: its stored rows, downloaded and saved when there are none. */
fun ensureDesktopM3uChannels(db: DesktopDatabase, source: DesktopPlaylistSource): List<Map<String, Any?>> {
    val pid = runCatching { db.getOrActivatePlaylist()?.first }.getOrNull()
        ?: return runCatching { db.loadActiveM3uChannels() }.getOrDefault(emptyList())
    return ensureDesktopM3uChannelsForPlaylist(db, pid, source.url)
}

/** Category name of an item from its category_id, looked up in a map of normalized ids to names. */
fun itemCategoryName(item: Map<String, Any?>, categories: Map<String, String>): String =
    categories[UrlNormalizer.normalizeXtreamId(item["category_id"])]
        ?: item["category_name"]?.toString().orEmpty()

@JvmName("itemCategoryNameOf")
fun Map<String, Any?>.itemCategoryName(categories: Map<String, String>): String = itemCategoryName(this, categories)

/**
 * Movies and series of the playlists merged into the catalogue, other than the active [source],
 * each tagged with its category name and its playlist's name under "_source".
 */
fun desktopMergedCatalogExtras(
    db: DesktopDatabase,
    source: DesktopPlaylistSource,
): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    val merged = runCatching { db.getAllPlaylists().filter { it.merged && !it.isActive } }.getOrDefault(emptyList())
    val movies = mutableListOf<Map<String, Any?>>()
    val series = mutableListOf<Map<String, Any?>>()
    for (pl in merged) {
        if (pl.url == source.url && pl.username == source.username) continue
        runCatching {
            if (pl.type == "XTREAM") {
                val client = DesktopXtreamClient(pl.url, pl.username, pl.password)
                val vodCats = client.getVodCategories().associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "") }
                val seriesCats = client.getSeriesCategories().associate { UrlNormalizer.normalizeXtreamId(it["category_id"]) to (it["category_name"]?.toString() ?: "") }
                client.getVodStreams().mapTo(movies) { it + ("category_name" to itemCategoryName(it, vodCats)) + ("_source" to pl.name) }
                client.getSeries().mapTo(series) { it + ("category_name" to itemCategoryName(it, seriesCats)) + ("_source" to pl.name) }
            } else {
                ensureDesktopM3uChannelsForPlaylist(db, pl.id, pl.url).forEach { ch ->
                    val group = ch["category_id"]?.toString().orEmpty()
                    val row = ch + ("category_name" to group) + ("_source" to pl.name)
                    when (desktopCategorizeM3u(group, ch["name"]?.toString().orEmpty(), ch["direct_url"]?.toString().orEmpty())) {
                        "movies" -> movies += row
                        "series" -> series += row
                    }
                }
            }
        }
    }
    return movies to series
}

/** Provider rating of an item on a 0–10 scale: its rating, else twice its rating_5based; 0.0 when it has none. */
fun desktopMediaRating(item: Map<String, Any?>): Double =
    item["rating"]?.toString()?.toDoubleOrNull()?.takeIf { it > 0 }
        ?: item["rating_5based"]?.toString()?.toDoubleOrNull()?.let { it * 2 }
        ?: 0.0

/** Whether one of an item's own genre parts ("Action / Drama") is [genre], spellings folded. */
fun desktopItemGenreMatches(item: Map<String, Any?>, genre: String): Boolean {
    val wanted = desktopGenreCanon(genre)
    return item["genre"]?.toString().orEmpty().split(',', '/', '|', '&')
        .any { it.isNotBlank() && desktopGenreCanon(it.trim()).equals(wanted, ignoreCase = true) }
}

@JvmName("desktopItemGenreMatchesOf")
fun Map<String, Any?>.desktopItemGenreMatches(genre: String): Boolean = desktopItemGenreMatches(this, genre)

/**
 * Whether a metadata index row of the right kind ([movie] or series; rows of unknown kind count
 * for both) has the item's normalized title.
 */
fun desktopGenreIndexMatch(item: Map<String, Any?>, rows: List<DesktopDatabase.GenreIndexRow>, movie: Boolean): Boolean {
    if (rows.isEmpty()) return false
    val key = UrlNormalizer.mediaDeduplicationKey(item["name"]?.toString().orEmpty()).substringBefore('|')
    return rows.any { (it.isMovie == null || it.isMovie == movie) && it.normalizedTitle == key }
}

@JvmName("desktopGenreIndexMatchOf")
fun Map<String, Any?>.desktopGenreIndexMatch(rows: List<DesktopDatabase.GenreIndexRow>, movie: Boolean): Boolean =
    desktopGenreIndexMatch(this, rows, movie)
