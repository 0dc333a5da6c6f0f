/*
 * Fetches electronic programme guides and reduces them to per-channel current and upcoming
 * programme lists, by two routes. The first is a whole XMLTV guide, parsed with regular
 * expressions into a map keyed by lowercased channel id. The second is a per-stream JSON short-EPG
 * call. loadGuide checks a RAM cache, a failure cooldown, an on-disk copy and then the network, in
 * that order. channelEpg then slices one channel out of the result. getChannelEpg caches each
 * stream's parsed result. All caches live in the companion object, so every manager instance
 * shares them.
 */
package com.obdadex.iptvstream.desktop.epg

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import java.io.File
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Desktop EPG manager.
 *
 * EPG iki yoldan gelir:
 *   - [loadGuide]  raw XMLTV URL'ini indirip <programme> aralıklarını kanal-başına parse eder.
 *   - [getChannelEpg]  Xtream get_short_epg uç noktası — kanal başına JSON, base64 başlık.
 *
 * Bu iki API aynı [EpgProgram] listesine iner — UI tek model üzerinden render eder.
 *
 * Cache stratejisi:
 *   - get_short_epg: 15 dk TTL.
 *   - XMLTV: 6h TTL.
 */
class DesktopEpgManager(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * Shared, process-wide caches and limits; their state outlives any single DesktopEpgManager
     * instance.
     */
    companion object {
        /** Kanal-başına get_short_epg cache TTL (15 dk). */
        const val cacheTtlMs: Long = 15 * 60 * 1000L

        /** XMLTV tüm-guide cache TTL (6h). */
        const val guideTtlMs: Long = 6 * 60 * 60 * 1000L

        /** Başarısız XMLTV için cooldown (8 dk). */
        const val guideFailTtlMs: Long = 8 * 60 * 1000L

        // Memory cache caps — thrash önlemek
        private const val CHANNEL_EPG_CACHE_MAX = 512
        /**
         * At most eight whole guides stay in RAM; the ninth distinct URL evicts the least recently
         * read one.
         */
        private const val GUIDE_CACHE_MAX = 8
        /**
         * Caps remembered failed URLs so a stream of bad URLs cannot grow this map without bound.
         */
        private const val GUIDE_FAIL_CACHE_MAX = 32

        // ─────────────────────────────────────────────────────────────
        // KALICI (disk) XMLTV cache — RAM'den bağımsız.
        // Başarılı fetch disk'e yazılır; RAM cache boş kalsa bile
        // LRU eviction sonrası tekrar fetch gerektirmeden disk'ten okunur.
        // ─────────────────────────────────────────────────────────────
        /** Disk guide cache TTL (12h). */
        private const val GUIDE_DISK_TTL_MS = 12L * 60 * 60 * 1000L
        /**
         * Created lazily and only once, on first disk access; mkdirs runs at that point and its
         * result is not checked.
         */
        private val guideDiskDir: File by lazy {
            File(File(System.getProperty("user.home"), ".demo_player"), "epg_cache")
                .apply { mkdirs() }
        }
        /**
         * Maps a guide URL to a stable pair of files: the raw XML and a sidecar holding the save
         * time in epoch milliseconds as text.
         */
        internal fun guideDiskFiles(guideUrl: String): Pair<File, File> {
            val md = MessageDigest.getInstance("SHA-256")
            // SHA-256 of the URL bytes rendered as 64 lowercase hex characters, masking each byte
            // with 0xff so negative bytes print as two digits, never a sign.
            val key = md.digest(guideUrl.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return File(guideDiskDir, "$key.xml") to File(guideDiskDir, "$key.ts")
        }

        // ── Kanal başına get_short_epg cache ──
        // CAP LRU cache. Kullanıcı sürekli yeni kanalları preview ettikçe
        // map büyür; cap 512 ile sınırlı.
        private data class ChannelEpgEntry(val data: ChannelEpgData, val fetchedAt: Long)
        /**
         * accessOrder=true makes reads as well as writes move an entry to the tail, so
         * removeEldestEntry drops the least recently used entry once a put pushes the size past
         * the cap.
         */
        private val channelEpgCache = object : LinkedHashMap<String, ChannelEpgEntry>(64, 0.75f, true) {
            /**
             * Checked after every insert; the 513th distinct key evicts exactly one entry.
             */
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, ChannelEpgEntry>?,
            ): Boolean = size > CHANNEL_EPG_CACHE_MAX
        }.let { java.util.Collections.synchronizedMap(it) }

        // ── Guide (tüm kanallar) XMLTV cache ──
        // key = guideUrl; value = (fetchedAt, map<channelId, programs>).
        // CAP LRU cache: hesap değişiminde eski guide'ı at.
        private val guideCache = object : LinkedHashMap<String, Pair<Long, Map<String, List<EpgProgram>>>>(
            8, 0.75f, true,
        ) {
            // Evicts only when size exceeds GUIDE_CACHE_MAX, so the map settles at eight entries.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, Pair<Long, Map<String, List<EpgProgram>>>>?,
            ): Boolean = size > GUIDE_CACHE_MAX
        }.let { java.util.Collections.synchronizedMap(it) }
        // Başarısız guide URL'leri: key = guideUrl, value = failedAt.
        private val guideFailCache = object : LinkedHashMap<String, Long>(
            16, 0.75f, true,
        ) {
            // Same LRU rule for failure timestamps, capped at 32 URLs.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, Long>?,
            ): Boolean = size > GUIDE_FAIL_CACHE_MAX
        }.let { java.util.Collections.synchronizedMap(it) }
    }

    // ───────────────────────── Guide (XMLTV) — ÖNBELLEKLİ ─────────────────────────

    /**
     * Verilen guide URL'ini indirir ve `<programme>` aralıklarını kanal-başına program listesine dönüştürür.
     * Sonucu lokal cache'e alır; triple-cache stratejisi:
     *   1) RAM cache (TTL 6h) — aynı URL için tekrar çağrı
     *   2) Disk cache (TTL 12h) — XMLTV'yi KALICI önbelleğe alır;
     *      RAM LRU eviction sonrası bile re-download yapmaz
     *   3) Network — son çare
     * Failure cache 8 dk: başarısız URL için tekrar tekrar denemez.
     *
     * `<programme>` blokları regex ile ayrıştırılır.
     */
    suspend fun loadGuide(guideUrl: String): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // A blank URL short-circuits before any cache is touched or written.
        if (guideUrl.isBlank()) return@withContext emptyMap()
        // One timestamp serves every TTL check and every cache write in this call, so RAM and disk
        // entries saved here carry the same time.
        val now = System.currentTimeMillis()
        // 1) RAM cache — TTL 6h
        guideCache[guideUrl]?.let { (fetchedAt, data) ->
            if (now - fetchedAt in 0 until guideTtlMs) return@withContext data
        }
        // A failure within the last 8 minutes returns empty without touching disk or network; this
        // runs only when RAM had no fresh entry.
        guideFailCache[guideUrl]?.let { failedAt ->
            if (now - failedAt in 0 until guideFailTtlMs) return@withContext emptyMap()
        }
        // 2) Disk cache — TTL 12h; büyük EPG'yi tekrar fetch etmeyi önler
        val (xmlFile, tsFile) = guideDiskFiles(guideUrl)
        // A missing or unreadable sidecar, or non-numeric text in it, yields 0, which the next
        // check treats as no disk copy.
        val diskAt = runCatching { tsFile.readText().toLongOrNull() ?: 0L }.getOrDefault(0L)
        // A negative age from a clock moved backwards fails the range check and counts as expired;
        // an 11-hour-old copy passes the 12-hour limit.
        if (diskAt > 0 && now - diskAt in 0 until GUIDE_DISK_TTL_MS && xmlFile.isFile) {
            // A disk copy that reads or parses to nothing falls through to the network instead of
            // being served.
            val diskData = runCatching { parseXmltv(xmlFile.readText()) }.getOrDefault(emptyMap())
            if (diskData.isNotEmpty()) {
                // The RAM entry is stamped with now, not the disk save time, so an 11-hour-old
                // disk copy then stays in RAM for another 6 hours.
                guideCache[guideUrl] = now to diskData
                AppLogger.i("DesktopEpgManager", "XMLTV guide served from disk cache: ${diskData.size} kanal")
                return@withContext diskData
            }
        }
        // 3) Network — son çare
        var rawXml: String? = null
        // Any non-success status, missing body or thrown exception ends as an empty map, which is
        // handled below as a failure.
        val data = try {
            val req = Request.Builder().url(guideUrl).get()
                .header("User-Agent", "DEMO-PLAYER/1.0.13 (Windows)")
                .build()
            // newBuilder shares the base client's connection pool and dispatcher and only raises
            // the read timeout, since whole guides can take long to stream.
            val client = httpClient.newBuilder()
                .readTimeout(120L, TimeUnit.SECONDS)
                .build()
            // rawXml is set only when a body was actually read, so the disk write below never
            // saves an error page.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.string()
            }?.also { rawXml = it }?.let { parseXmltv(it) } ?: emptyMap()
        } catch (e: Exception) {
            AppLogger.w("DesktopEpgManager", "XMLTV guide fetch failed: ${e.message}")
            emptyMap()
        }
        // A successful response that parses to no programmes counts as a failure.
        if (data.isNotEmpty()) {
            guideCache[guideUrl] = now to data
            // Clears any cooldown so a recovered URL is not blocked by an older failure.
            guideFailCache.remove(guideUrl)
            // Büyük XMLTV'yi bir sonraki açılışta tekrar indirmeyelim — KALICI yaz.
            rawXml?.let { xml ->
                runCatching {
                    // Write errors are swallowed. The XML is written before the timestamp, so a
                    // crash between the two leaves an older or missing sidecar and the disk step
                    // skips that copy.
                    xmlFile.writeText(xml)
                    tsFile.writeText(now.toString())
                }
            }
        } else {
            // The cooldown starts even when a stale copy is served next; that copy also enters
            // RAM, so later calls hit RAM first.
            guideFailCache[guideUrl] = now
            // Ağ başarısız → eski (stale) disk cache varsa onu servis et (boş yerine).
            if (xmlFile.isFile) {
                // Unlike the disk step above, this ignores the 12-hour TTL; any parseable copy is
                // preferred over an empty guide.
                val stale = runCatching { parseXmltv(xmlFile.readText()) }.getOrDefault(emptyMap())
                if (stale.isNotEmpty()) {
                    guideCache[guideUrl] = now to stale
                    AppLogger.w("DesktopEpgManager",
                        "XMLTV guide fetch failed — serving stale disk copy (${stale.size} kanal)")
                    return@withContext stale
                }
            }
        }
        // Reached on success, or on failure with no usable stale copy, in which case data is
        // empty.
        AppLogger.i("DesktopEpgManager", "XMLTV guide: ${data.size} kanal, url=${UrlNormalizer.maskCredentials(guideUrl)}")
        // Becomes the withContext result on both the success and the empty failure paths.
        data
    }

    /** loadGuide() sonucundan tek kanalın current + upcoming program listesini çıkarır. */
    fun channelEpg(
        guide: Map<String, List<EpgProgram>>,
        epgId: String,
    ): ChannelEpgData {
        // A blank id gets an empty result rather than a lookup.
        if (epgId.isBlank()) return ChannelEpgData(null, emptyList())
        // XMLTV id'leri büyük/küçük harf farkı taşıyabilir; önce aynen, sonra küçük harfle aranır.
        val norm = epgId.trim()
        // parseXmltv stores keys lowercased, so the exact lookup hits only for ids already in
        // lowercase; mixed-case ids are found by the second lookup.
        val programs = guide[norm] ?: guide[norm.lowercase()] ?: return ChannelEpgData(null, emptyList())
        val now = System.currentTimeMillis()
        // Relies on the list being sorted by start. If nothing reports isCurrent, the first
        // programme not yet ended is used, for example the next show during a gap.
        val current = programs.firstOrNull { it.isCurrent } ?: programs.firstOrNull { it.endEpochMs > now }
        // With shows 10–11, 11–12 and 12–13 at 10:30, current is 10–11 and upcoming holds the
        // other two; with no current, the cut-off is now.
        val upcoming = programs.filter { it != current && it.startEpochMs >= (current?.endEpochMs ?: now) }
        return ChannelEpgData(current, upcoming)
    }

    /** Hafif XMLTV parser — `<programme channel="" start="" stop="">` satırlarını kanal-başına kümeler. */
    internal fun parseXmltv(text: String): Map<String, List<EpgProgram>> {
        // Blank text returns an empty map before the 4096-slot map is allocated.
        if (text.isBlank()) return emptyMap()
        // Pre-sized because full guides commonly hold thousands of channels.
        val out = HashMap<String, MutableList<EpgProgram>>(4096)
        // Sequential ids p0, p1… are unique only within one parse, so the same programme gets
        // different ids across reloads.
        var idSeq = 0
        for (m in programmeRe.findAll(text)) {
            val chId = unescapeXml(m.groupValues[1].trim())
            if (chId.isBlank()) continue
            val block = m.groupValues[2]
            // start and stop are searched in the whole match, not just the opening tag.
            val startRaw = startRe.find(m.value)?.groupValues?.get(1)
            val stopRaw = stopRe.find(m.value)?.groupValues?.get(1)
            val startMs = parseXmltvDate(startRaw)
            val stopMs = parseXmltvDate(stopRaw)
            // A missing or unparseable stop drops the programme, while an unparseable start is
            // kept as 0.
            if (stopMs <= 0) continue
            val title = unescapeXml(titleRe.find(block)?.groupValues?.get(1)?.trim() ?: "")
            if (title.isBlank()) continue
            val desc = unescapeXml(descRe.find(block)?.groupValues?.get(1)?.trim() ?: "")
            // Categories are deduplicated in order of appearance, joined with commas and cut to
            // 160 characters.
            val category = catRe.findAll(block)
                .map { unescapeXml(it.groupValues[1].trim()) }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")
                .take(160)
            // Keys are lowercased here, and channelEpg depends on that for its lookup.
            out.getOrPut(chId.lowercase()) { mutableListOf() }.add(
                EpgProgram(
                    id = "p${idSeq++}",
                    title = title,
                    description = desc,
                    startEpochMs = startMs,
                    endEpochMs = stopMs,
                    category = category,
                )
            )
        }
        // Kanal başına programları start sırasına göre sırala — current/upcoming filtresi için gerek.
        out.forEach { (_, list) -> list.sortBy { it.startEpochMs } }
        // Lists are sorted ascending by start, which channelEpg's current and upcoming selection
        // requires.
        return out
    }

    /**
     * XMLTV tarihi. Format: "yyyyMMddHHmmss +HHmm" (TZ offset).
     * Örn: "20260403120000 +0300". Offset varsa ona göre epoch ms döner;
     * yoksa "+0000" varsayılır.
     */
    private fun parseXmltvDate(raw: String?): Long {
        // Null or blank input gives 0, which parseXmltv treats as missing.
        if (raw.isNullOrBlank()) return 0L
        // Takes the first 14 digits and an optional signed four-digit offset; extra text such as
        // seconds fractions or labels is ignored.
        val m = Regex("""(\d{14})\s*([+-]\d{4})?""").find(raw.trim()) ?: return 0L
        // 120000 with +0300 parses to 09:00:00 UTC of that day; without an offset the digits are
        // read as UTC.
        return try {
            val pattern = "yyyyMMddHHmmss Z"
            // A new formatter on every call, so concurrent parses share no formatter state.
            val fmt = java.text.SimpleDateFormat(pattern, java.util.Locale.US)
            val tz = m.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() } ?: "+0000"
            val str = "${m.groupValues[1]} $tz"
            fmt.parse(str)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Non-greedy with DOT_MATCHES_ALL, so each match stops at the nearest closing tag and may span
     * lines; only double-quoted channel attributes match.
     */
    private val programmeRe = Regex(
        """<programme\b[^>]*\bchannel="([^"]*)"[^>]*>(.*?)</programme>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    /**
     * Case-sensitive, unlike programmeRe; \b keeps attributes that merely end in start, such as
     * xstart, from matching.
     */
    private val startRe = Regex("""\bstart="([^"]*)"""")
    private val stopRe = Regex("""\bstop="([^"]*)"""")
    /**
     * Captures the first title only, including any inner markup as raw text.
     */
    private val titleRe = Regex("""<title[^>]*>(.*?)</title>""", RegexOption.DOT_MATCHES_ALL)
    private val descRe = Regex("""<desc[^>]*>(.*?)</desc>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Used with findAll, so every category element in the block is collected.
     */
    private val catRe = Regex("""<category[^>]*>(.*?)</category>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * &amp; is replaced last so &amp;lt; becomes the literal &lt; rather than <.
     */
    private fun unescapeXml(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&")

    // ───────────────────────── Get Short EPG (per-stream) ─────────────────────────

    /**
     * Xtream get_short_epg — verilen kanal için current + upcoming programlar.
     *
     * Başlık ve description'lar base64 ile kodlanmış gönderiliyor.
     * Tarih formatı: "yyyy-MM-dd HH:mm:ss".
     */
    suspend fun getChannelEpg(
        serverUrl: String,
        username: String,
        pass: String,
        streamId: String,
    ): ChannelEpgData = withContext(Dispatchers.IO) {
        // Trailing slashes are removed so the cache key and URL are the same with or without them.
        val cleanServer = serverUrl.trimEnd('/')
        val now = System.currentTimeMillis()
        // The password is not part of the key, so entries are shared across passwords for the same
        // server, user and stream.
        val cacheKey = "$cleanServer|$username|$streamId"
        val cached = channelEpgCache[cacheKey]
        // A fresh entry within 15 minutes is returned without any request; an expired one is kept
        // as a fallback.
        if (cached != null && now - cached.fetchedAt in 0 until cacheTtlMs) return@withContext cached.data
        try {
            // Username and password are URL-encoded; streamId is inserted as given, and limit=8
            // caps the listings requested.
            val url = "$cleanServer/player_api.php?username=${java.net.URLEncoder.encode(username, "UTF-8")}" +
                "&password=${java.net.URLEncoder.encode(pass, "UTF-8")}" +
                "&action=get_short_epg&stream_id=$streamId&limit=8"
            val req = Request.Builder().url(url).get()
                .header("User-Agent", "DEMO-PLAYER/1.0.13 (Windows)")
                .build()
            // The body is read inside use, so the response is closed on every path.
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A non-success status is not cached, so the next call retries; meanwhile
                    // expired cached data is preferred over an empty result.
                    return@withContext cached?.data ?: ChannelEpgData(null, emptyList())
                }
                val body = resp.body?.string() ?: ""
                val out = parseXtreamShortEpg(body)
                // Even an empty parse result is cached for the full TTL.
                channelEpgCache[cacheKey] = ChannelEpgEntry(out, now)
                out
            }
        } catch (e: Exception) {
            AppLogger.w("DesktopEpgManager", "Failed to load EPG for channel $streamId: ${e.message}")
            // Network or parse failures fall back the same way as bad statuses.
            cached?.data ?: ChannelEpgData(null, emptyList())
        }
    }

    /** Xtream short EPG JSON dizi parser — başlık/açıklama base64 decode eder. */
    internal fun parseXtreamShortEpg(jsonString: String): ChannelEpgData {
        // Blank bodies map straight to an empty result without logging.
        if (jsonString.isBlank()) return ChannelEpgData(null, emptyList())
        val programs = ArrayList<EpgProgram>()
        val now = System.currentTimeMillis()
        try {
            // A root that is not an object throws, is caught below, and yields an empty result.
            val root = JsonParser.parseString(jsonString).asJsonObject
            val list = root.getAsJsonArray("epg_listings") ?: return ChannelEpgData(null, emptyList())
            val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            // Items parsed before a thrown exception are kept, because the catch sits outside the
            // loop.
            for (i in 0 until list.size()) {
                val el = list[i]
                if (!el.isJsonObject) continue
                val obj = el.asJsonObject
                // A missing id falls back to the item's index in the array.
                val id = parseXtreamShortEpgField(obj, "id").ifBlank { i.toString() }
                val title = decodeBase64OrPlain(parseXtreamShortEpgField(obj, "title"))
                val desc = decodeBase64OrPlain(parseXtreamShortEpgField(obj, "description"))
                val startStr = parseXtreamShortEpgField(obj, "start")
                val endStr = parseXtreamShortEpgField(obj, "end")
                val startMs = try {
                    val stamp = parseXtreamShortEpgField(obj, "start_timestamp").toLongOrNull()
                    // Unix-second timestamps are preferred and scaled ×1000; the text form is
                    // parsed in the JVM's default time zone.
                    if (stamp != null && stamp > 0) stamp * 1000 else fmt.parse(startStr)?.time ?: 0L
                } catch (_: Exception) { 0L }
                val endMs = try {
                    val stamp = parseXtreamShortEpgField(obj, "stop_timestamp").toLongOrNull()
                    // When no end can be read, one hour after start is assumed.
                    if (stamp != null && stamp > 0) stamp * 1000 else fmt.parse(endStr)?.time ?: (startMs + 3600_000)
                } catch (_: Exception) { startMs + 3600_000 }
                // Programmes without a title are dropped; a start of 0 is allowed.
                if (title.isNotBlank() && endMs > 0) {
                    programs.add(EpgProgram(id, title, desc, startMs, endMs))
                }
            }
        } catch (e: Exception) {
            AppLogger.w("DesktopEpgManager", "JSON parse error: ${e.message}")
        }
        // The JSON order is not relied on; sorting makes the current and upcoming selection below
        // work.
        programs.sortBy { it.startEpochMs }
        // Uses the same selection rule as channelEpg.
        val current = programs.firstOrNull { it.isCurrent } ?: programs.firstOrNull { it.endEpochMs > now }
        val upcoming = programs.filter { it != current && it.startEpochMs >= (current?.endEpochMs ?: now) }
        return ChannelEpgData(current, upcoming)
    }

    /**
     * Text that fails base64 decoding is returned trimmed instead of decoded.
     */
    private fun decodeBase64OrPlain(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        return try {
            val bytes = java.util.Base64.getDecoder().decode(trimmed)
            String(bytes, Charsets.UTF_8)
        } catch (_: Exception) { trimmed }
    }

    /**
     * A missing or JSON-null field becomes an empty string; nested objects or arrays throw, and
     * the caller's catch handles that.
     */
    private fun parseXtreamShortEpgField(item: JsonObject, field: String): String {
        return item.get(field)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
    }
}
