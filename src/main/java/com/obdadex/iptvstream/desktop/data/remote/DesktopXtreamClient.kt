/*
 * Talks to an Xtream-style player API over HTTP, using a base URL that carries the account's
 * credentials, and returns Gson-parsed maps for authentication, account details, categories, live,
 * VOD and series lists, and per-item info. List requests go through fetchList, which tries an
 * in-memory per-URL cache, then an optional disk cache within a 12-hour window, then the network,
 * and on failure falls back to any disk copy. Info requests take the same path through
 * fetchInfoMap, backed by a small LRU map. Every response has its artwork fields made absolute
 * before it is cached. All instances share one OkHttpClient and the process-wide caches held in
 * the companion object.
 */
package com.obdadex.iptvstream.desktop.data.remote

import com.google.gson.Gson
import com.obdadex.iptvstream.desktop.util.AppLogger
import com.obdadex.iptvstream.desktop.util.UrlNormalizer
import com.obdadex.iptvstream.desktop.util.desktopAppStrings
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Each instance is bound to one account, and every cache key is built from apiBase, which embeds
 * the credentials, so cached data is kept per account.
 */
class DesktopXtreamClient(
    private val serverUrl: String,
    private val username: String,
    private val password: String
) {
    /**
     * Uses the companion's single client, so every instance shares one connection pool and the
     * same interceptors.
     */
    private val client = sharedHttpClient
    private val gson = Gson()

    /** Normalized Xtream base without credentials. */
    private val baseUrl = UrlNormalizer.normalizeServerUrl(serverUrl)

    private val apiBase = baseUrl.toHttpUrl()
        .newBuilder()
        .addPathSegment("player_api.php")
        .addQueryParameter("username", username)
        .addQueryParameter("password", password)
        .build()
        .toString()

    /**
     * State here is shared by all instances in the process: caches, counters, the disk cache hook
     * and the HTTP client.
     */
    companion object {
        // expiresAt is a System.nanoTime deadline. lastAccessNanos is refreshed on each memory hit
        // and chooses the eviction victim when the cache is full. It is volatile because
        // concurrent callers read and write it.
        private data class CachedCatalog(
            val items: List<Map<String, Any?>>,
            val expiresAt: Long,
            val size: Int,
            @Volatile var lastAccessNanos: Long = System.nanoTime()
        )

        // Keyed by the full request URL, so the credentials, the action and any category_id all
        // form part of the key.
        private val catalogCache = ConcurrentHashMap<String, CachedCatalog>()
        private const val CACHE_EXPIRY_MINUTES = 10
        private const val MAX_CACHE_SIZE = 50
        // 12 hours, or 43,200,000 ms. Older disk entries are ignored on the normal path but can
        // still be used as the fallback after a network failure.
        private const val LIST_DISK_TTL_MS = 12 * 60 * 60 * 1000L
        // Upper bound on the LRU info map. Inserting entry 257 drops the least recently used
        // entry.
        private const val INFO_CACHE_MAX = 256
        // 6 hours, or 21,600,000 ms, applied to series info in both the memory and disk layers.
        private const val SERIES_INFO_TTL_MS = 6 * 60 * 60 * 1000L
        // 24 hours, or 86,400,000 ms, applied to VOD info.
        private const val VOD_INFO_TTL_MS = 24 * 60 * 60 * 1000L
        private val cacheHits = AtomicLong(0)
        private val cacheMisses = AtomicLong(0)

        // Supplied from outside. While it is null, the disk layer is skipped entirely. Each fetch
        // reads it once into a local variable.
        @Volatile
        var diskCache: DiskCatalogCache? = null

        // One-shot flag. Whichever of fetchList or fetchInfoMap checks it first clears it, so only
        // that single request skips the disk read.
        @Volatile
        private var skipDiskOnce = false

        // Empties the memory catalog, the info map and the disk cache. allowedFormatsByAccount and
        // the hit and miss counters are left as they are.
        fun invalidateCatalogCaches() {
            catalogCache.clear()
            infoCache.clear()
            diskCache?.clear()
        }

        /** Bir sonraki listeleme sunucudan gelsin; eski disk yedeği kullanılmasın. */
        fun bypassDiskCacheOnce() {
            skipDiskOnce = true
        }

        // Tüm istemciler tek bir paylaşılan OkHttpClient kullanır
        private val sharedHttpClient: OkHttpClient = run {
            val retryInterceptor = createRetryInterceptor()
            val userAgentInterceptor = createUserAgentInterceptor()
            // Retry is added before the header interceptor, so every attempt made through
            // chain.proceed also passes through the header step. Timeouts are 30 s to connect and
            // write and 60 s to read. The pool keeps up to 5 idle connections for 5 minutes.
            OkHttpClient.Builder()
                .addInterceptor(retryInterceptor)
                .addInterceptor(userAgentInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
                .build()
        }

        // header() replaces any existing value, so these three headers are the same on every
        // request.
        private fun createUserAgentInterceptor() = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "ACME-IPTV-PLAYER/1.0.13 (Windows)")
                .header("Accept", "application/json")
                .header("Connection", "keep-alive")
                .build()
            chain.proceed(request)
        }

        // Makes up to three attempts. A 2xx response returns at once. Codes 408, 429 and 5xx
        // gateway errors are closed and retried after 1 s and then 2 s. Other codes are returned
        // unchanged. An IOException is retried with the same backoff and rethrown on the third
        // attempt. The waits call Thread.sleep, so the calling thread blocks for up to 3 s in
        // total.
        private fun createRetryInterceptor() = Interceptor { chain ->
            val request = chain.request()
            var lastException: IOException? = null
            var response: Response? = null
            
            repeat(3) { attempt ->
                try {
                    response = chain.proceed(request)
                    if (response!!.isSuccessful) return@Interceptor response!!
                    
                    val retryableCodes = listOf(408, 429, 500, 502, 503, 504)
                    if (response!!.code in retryableCodes) {
                        response!!.close()
                        // On the third attempt (attempt 2) a retryable code is not retried again
                        // and falls through to the return below.
                        if (attempt < 2) {
                            Thread.sleep((attempt + 1) * 1000L) // 1s, 2s backoff
                            return@repeat
                        }
                    }
                    return@Interceptor response!!
                } catch (e: IOException) {
                    lastException = e
                    if (attempt < 2) {
                        Thread.sleep((attempt + 1) * 1000L)
                    } else {
                        throw e
                    }
                }
            }
            response ?: throw lastException ?: IOException(desktopAppStrings().errorNetworkFailed)
        }

        // The third constructor argument true makes the map access-ordered, so each get moves an
        // entry to the end and removeEldestEntry drops the least recently used one once size
        // exceeds 256. Values pair the save time in epoch milliseconds with the data.
        private val infoCache: MutableMap<String, Pair<Long, Map<String, Any?>>> = Collections.synchronizedMap(
            object : LinkedHashMap<String, Pair<Long, Map<String, Any?>>>(16, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Map<String, Any?>>>?): Boolean = size > INFO_CACHE_MAX
            }
        )

        // Keyed by apiBase, so each set of credentials has its own format list.
        private val allowedFormatsByAccount = ConcurrentHashMap<String, Set<String>>()

        // Accepts either a JSON list or a delimited string. For example, the string ["ts","m3u8"]
        // splits on commas into pieces whose quotes and brackets are then trimmed, giving {ts,
        // m3u8}. An empty result leaves any earlier entry untouched.
        private fun captureAllowedFormats(apiBase: String, userInfo: Map<*, *>?) {
            val raw = userInfo?.get("allowed_output_formats")
            val values = when (raw) {
                is List<*> -> raw.mapNotNull { it?.toString() }
                is String -> raw.split(',', ';', ' ').map(String::trim)
                else -> emptyList()
            }.map { it.lowercase().trim('"', '\'', '[', ']', ' ') }
                .filter(String::isNotBlank)
                .toSet()
            if (values.isNotEmpty()) allowedFormatsByAccount[apiBase] = values
        }

        // Resets only the memory catalog and the counters. The info map and the disk cache keep
        // their entries.
        fun clearCache() {
            catalogCache.clear()
            cacheHits.set(0)
            cacheMisses.set(0)
        }

        // The counters are read one after another, so under concurrent use the three values are
        // not one consistent snapshot.
        fun getCacheStats(): Map<String, Long> = mapOf(
            "hits" to cacheHits.get(),
            "misses" to cacheMisses.get(),
            "size" to catalogCache.size.toLong()
        )
    }

    /**
     * Calls the base URL with no action, which returns the account document. An auth value of 1
     * passes, whether it is a number (Gson parses JSON numbers as Double, so 1.0 becomes 1) or the
     * string "1". Any exception yields false.
     */
    fun authenticate(): Boolean {
        val url = apiBase
        val req = Request.Builder().url(url).build()
        return try {
            AppLogger.d("XtreamClient", "Authenticating with: ${UrlNormalizer.maskCredentials(url)}")
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    AppLogger.w("XtreamClient", "Authentication failed: HTTP ${resp.code}")
                    // This return exits authenticate from inside the use block, and use still
                    // closes the response.
                    return false
                }
                val body = resp.body ?: return false
                val json = body.string()
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val user = map["user_info"] as? Map<String, Any?>
                // Allowed formats are stored even when authentication then fails.
                captureAllowedFormats(apiBase, user)
                val auth = user?.get("auth")
                val status = user?.get("status")?.toString()?.lowercase()
                val authOk = when (auth) {
                    is Number -> auth.toInt() == 1
                    is String -> (auth.toIntOrNull() ?: 0) == 1
                    // Only a missing auth field falls back to the status check, where "Active" in
                    // any case passes.
                    null -> status == "active"
                    else -> false
                }
                AppLogger.i("XtreamClient", "Authentication result: $authOk")
                authOk
            }
        } catch (e: Exception) {
            AppLogger.e("XtreamClient", "Authentication error", e)
            false
        }
    }

    /**
     * Sends the same request as authenticate but returns the raw user_info map. Any failure,
     * including a non-2xx status or unparseable JSON, gives null.
     */
    fun getAccountInfo(): Map<String, Any?>? {
        return try {
            val req = Request.Builder().url(apiBase).build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val json = resp.body?.string() ?: return null
                @Suppress("UNCHECKED_CAST")
                val map = gson.fromJson(json, Map::class.java) as Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val user = map["user_info"] as? Map<String, Any?>
                if (user != null) captureAllowedFormats(apiBase, user)
                user
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns ts when it is allowed or when the formats are unknown, and m3u8 only when it is
     * listed and ts is not. For example, {m3u8, rtmp} gives m3u8 and {rtmp} gives ts.
     */
    fun preferredLiveExtension(): String {
        ensureAccountInfo()
        val allowed = allowedFormatsByAccount[apiBase] ?: return "ts"
        return when {
            allowed.contains("ts") -> "ts"
            allowed.contains("m3u8") -> "m3u8"
            else -> "ts"
        }
    }

    /**
     * Per instance. After one attempt, even a failed one, no further account lookup is made from
     * this object.
     */
    @Volatile
    private var accountInfoTried = false
    private fun ensureAccountInfo() {
        if (allowedFormatsByAccount.containsKey(apiBase) || accountInfoTried) return
        accountInfoTried = true
        runCatching { getAccountInfo() }
    }

    fun getLiveCategories(): List<Map<String, Any?>> {
        return fetchCategories("get_live_categories")
    }

    /**
     * Adds a direct_url to streams that lack one. stream + pair builds a new map, so the cached
     * list items stay unchanged. Rows with no usable stream_id pass through as they are.
     */
    fun getLiveStreams(): List<Map<String, Any?>> {
        val url = "$apiBase&action=get_live_streams"
        val streams = fetchList(url)
        if (streams.isEmpty()) return streams
        // Called only for non-empty lists, so an empty catalog never triggers the account lookup.
        val ext = preferredLiveExtension()
        return streams.map { stream ->
            if (!stream["direct_url"]?.toString().isNullOrBlank()) return@map stream
            val sid = UrlNormalizer.normalizeXtreamId(stream["stream_id"])
            if (sid.isBlank()) return@map stream
            stream + ("direct_url" to UrlNormalizer.buildStreamUrl(baseUrl, username, password, "live", sid, ext))
        }
    }
    fun getVodCategories(): List<Map<String, Any?>> {
        return fetchCategories("get_vod_categories")
    }
    /**
     * VOD and series fall back to per-category requests when the full list fails.
     */
    fun getVodStreams(): List<Map<String, Any?>> =
        fetchListOrPerCategory("get_vod_streams", "get_vod_categories")
    fun getSeries(): List<Map<String, Any?>> =
        fetchListOrPerCategory("get_series", "get_series_categories")
    fun getVodInfo(streamId: String): Map<String, Any?> {
        // The id is appended as given, and the whole URL becomes the info cache key.
        val url = "$apiBase&action=get_vod_info&vod_id=$streamId"
        return fetchInfoMap(url, ttlMs = VOD_INFO_TTL_MS)
    }
    fun getSeriesCategories(): List<Map<String, Any?>> {
        return fetchCategories("get_series_categories")
    }

    fun getSeriesInfo(seriesId: String): Map<String, Any?> {
        val url = "$apiBase&action=get_series_info&series_id=$seriesId"
        return fetchInfoMap(url, ttlMs = SERIES_INFO_TTL_MS)
    }

    /**
     * Looks up memory, then disk, then the network, then falls back to disk. The age check is now
     * - saved in [0, ttl), so an entry stamped in the future counts as stale. For example, VOD
     * info saved 25 h ago gives 90,000,000 ≥ 86,400,000, which is a miss.
     */
    private fun fetchInfoMap(url: String, ttlMs: Long): Map<String, Any?> {
        val now = System.currentTimeMillis()
        infoCache[url]?.let { (savedAt, data) ->
            if (now - savedAt in 0 until ttlMs) return data
        }
        val disk = diskCache
        if (!skipDiskOnce) {
            // Disk errors are swallowed. The return inside leaves fetchInfoMap directly with the
            // hit.
            runCatching {
                val fetchedAt = disk?.getFetchedAt(url) ?: 0L
                if (fetchedAt > 0 && now - fetchedAt in 0 until ttlMs) {
                    // Info maps are stored on disk as one-element lists, and firstOrNull unwraps
                    // them.
                    disk?.get(url)?.firstOrNull()?.let { hit ->
                        infoCache[url] = fetchedAt to hit
                        return hit
                    }
                }
            }
        } else {
            // Consuming the flag here means this call goes straight to the network.
            skipDiskOnce = false
        }
        val req = Request.Builder().url(url).build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return emptyMap()
                val json = resp.body?.string() ?: return emptyMap()
                val parsed = gson.fromJson(json, Any::class.java)
                @Suppress("UNCHECKED_CAST")
                val normalized = parsed.normalizeArtwork() as? Map<String, Any?> ?: emptyMap()
                // Empty results are not cached, so the next call goes to the network again.
                if (normalized.isNotEmpty()) {
                    infoCache[url] = now to normalized
                    runCatching { disk?.put(url, listOf(normalized)) }
                }
                normalized
            }
        } catch (e: Exception) {
            // Uses any disk copy regardless of its age before giving up with an empty map.
            runCatching { disk?.get(url)?.firstOrNull() }.getOrNull()?.let { return it }
            e.printStackTrace()
            emptyMap()
        }
    }

    private val artworkKeys = setOf(
        "stream_icon", "cover", "cover_big", "backdrop_path",
        "movie_image", "still_path", "poster", "logo"
    )

    private fun resolveArtwork(raw: Any?): String? {
        val value = raw?.toString()?.trim().orEmpty()
        if (value.isEmpty()) return null
        val normalized = UrlNormalizer.normalizeImageUrl(value)
        return if (normalized.startsWith("http", ignoreCase = true)) normalized
        else "${baseUrl}/${value.trimStart('/')}"
    }

    /**
     * Builds new maps and lists recursively and turns keys into strings, with a null key becoming
     * "". Values under artwork keys are resolved but not recursed into. All other values are
     * recursed, which reaches nested lists such as episodes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Any?.normalizeArtwork(): Any? = when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) ->
            key?.toString().orEmpty() to run {
                val k = key?.toString().orEmpty()
                // A list of images (backdrop_path) has each of its URLs resolved.
                if (k in artworkKeys) (value as? List<*>)?.map { resolveArtwork(it) ?: it } ?: resolveArtwork(value) ?: value
                else value.normalizeArtwork()
            }
        }
        is List<*> -> map { it.normalizeArtwork() }
        else -> this
    }

    /**
     * Accepts a top-level array, an object that wraps a list under a known key, or a flat map of
     * scalar values read as id-to-name categories. Non-map list items are dropped. For example,
     * {"1":"News","2":"Sports"} gives two categories, while {"error":"x"} gives none because it
     * has one entry and a non-numeric key.
     */
    private fun normalizeListResponse(parsed: Any?): List<Map<String, Any?>> {
        return when (parsed) {
            is List<*> -> parsed.mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                item as? Map<String, Any?>
            }
            is Map<*, *> -> {
                // The Elvis chain takes the first key that is present even if its value is not a
                // list. Such a value then falls to the scalar check below.
                val nested = parsed["categories"]
                    ?: parsed["data"]
                    ?: parsed["list"]
                    ?: parsed["streams"]
                    ?: parsed["series"]
                    ?: parsed["results"]
                when {
                    nested is List<*> -> nested.mapNotNull { item ->
                        @Suppress("UNCHECKED_CAST")
                        item as? Map<String, Any?>
                    }
                    parsed.values.all { it == null || it is String || it is Number } -> {
                        when {
                            // Three or more scalar entries are accepted with any keys. Smaller
                            // maps need all-digit keys.
                            parsed.size >= 3 -> scalarMapToCategories(parsed)
                            parsed.keys.all { it.toString().matches(Regex("\\d+")) } ->
                                scalarMapToCategories(parsed)
                            else -> emptyList()
                        }
                    }
                    else -> emptyList()
                }
            }
            else -> emptyList()
        }
    }

    /** Kategori listesi alınamazsa boş liste döner. */
    private fun fetchCategories(action: String): List<Map<String, Any?>> {
        // Any failure becomes an empty list. fetchList itself may already have served a disk copy.
        val url = "$apiBase&action=$action"
        return try {
            fetchList(url)
        } catch (e: Exception) {
            AppLogger.w("XtreamClient", "$action alınamadı — kategori haritası boş dönüyor", e)
            emptyList()
        }
    }

    /** Tam liste alınamazsa içerik kategori kategori çekilir. */
    private fun fetchListOrPerCategory(
        action: String,
        categoryAction: String,
    ): List<Map<String, Any?>> {
        val url = "$apiBase&action=$action"
        // If the categories cannot be fetched or contain no ids, the original full-list error is
        // rethrown instead.
        return try {
            fetchList(url)
        } catch (fullListError: Exception) {
            val categories = try {
                fetchList("$apiBase&action=$categoryAction")
            } catch (_: Exception) {
                throw fullListError
            }
            val categoryIds = categories
                .map { UrlNormalizer.normalizeXtreamId(it["category_id"]) }
                .filter { it.isNotBlank() }
                .distinct()
            if (categoryIds.isEmpty()) throw fullListError
            AppLogger.w(
                "XtreamClient",
                "$action tam liste başarısız — ${categoryIds.size} kategori tek tek çekiliyor",
            )
            fetchPerCategory(action, categoryIds)
        }
    }

    /**
     * Requests run one after another with 150 ms gaps, so 40 categories spend at least 5.85 s
     * sleeping. Failed categories are logged and skipped.
     */
    private fun fetchPerCategory(
        action: String,
        categoryIds: List<String>,
    ): List<Map<String, Any?>> {
        val merged = linkedMapOf<String, MutableMap<String, Any?>>()
        categoryIds.forEachIndexed { index, categoryId ->
            // İstekler arasında kısa bekleme; hatalı kategori atlanır.
            if (index > 0) Thread.sleep(150)
            val rows = try {
                fetchList("$apiBase&action=$action&category_id=${URLEncoder.encode(categoryId, "UTF-8")}")
            } catch (e: Exception) {
                AppLogger.w("XtreamClient", "$action kategori $categoryId alınamadı", e)
                emptyList()
            }
            // Rows are deduplicated by stream_id, then series_id, and otherwise by identity hash,
            // so rows without either id are normally all kept. The first occurrence keeps its
            // fields and its position.
            rows.forEach { item ->
                val key = UrlNormalizer.normalizeXtreamId(item["stream_id"])
                    .ifBlank { UrlNormalizer.normalizeXtreamId(item["series_id"]) }
                    .ifBlank { System.identityHashCode(item).toString() }
                val existing = merged[key]
                if (existing == null) {
                    merged[key] = item.toMutableMap()
                } else {
                    // Collects the union of both rows' category_id and category_ids. For example,
                    // stream 7 seen in categories 3 and then 5 gets category_ids [3, 5].
                    val ids = linkedSetOf<String>()
                    listOf(existing["category_id"], item["category_id"]).forEach { value ->
                        UrlNormalizer.normalizeXtreamId(value).takeIf { it.isNotBlank() }?.let(ids::add)
                    }
                    listOf(existing["category_ids"], item["category_ids"]).forEach { value ->
                        when (value) {
                            is List<*> -> value.forEach { v ->
                                UrlNormalizer.normalizeXtreamId(v).takeIf { it.isNotBlank() }?.let(ids::add)
                            }
                            else -> UrlNormalizer.normalizeXtreamId(value).takeIf { it.isNotBlank() }?.let(ids::add)
                        }
                    }
                    // Only duplicated rows receive category_ids. Rows seen once keep just their
                    // category_id.
                    if (ids.isNotEmpty()) existing["category_ids"] = ids.toList()
                }
            }
        }
        return merged.values.toList()
    }

    /**
     * Each entry becomes a row with the key as category_id and the value as category_name. A null
     * key or value becomes "".
     */
    private fun scalarMapToCategories(map: Map<*, *>): List<Map<String, Any?>> =
        map.entries.map { (key, value) ->
            mapOf<String, Any?>(
                "category_id" to key?.toString().orEmpty(),
                "category_name" to value?.toString().orEmpty(),
            )
        }

    /**
     * Serves from memory for 10 minutes, then from disk within 12 hours, then from the network. A
     * network failure falls back to any disk copy and otherwise throws a localized IOException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fetchList(url: String): List<Map<String, Any?>> {
        catalogCache[url]?.let { cached ->
            if (cached.expiresAt > System.nanoTime()) {
                cacheHits.incrementAndGet()
                cached.lastAccessNanos = System.nanoTime()
                return cached.items
            }
        }

        val disk = diskCache
        if (!skipDiskOnce) {
            val fetchedAt = disk?.getFetchedAt(url) ?: 0L
            val now = System.currentTimeMillis()
            if (fetchedAt > 0 && now - fetchedAt in 0 until LIST_DISK_TTL_MS) {
                disk?.get(url)?.takeIf { it.isNotEmpty() }?.let { hit ->
                    cacheHits.incrementAndGet()
                    // A disk hit is promoted into memory with a fresh 10-minute deadline.
                    catalogCache[url] = CachedCatalog(hit, System.nanoTime() + TimeUnit.MINUTES.toNanos(CACHE_EXPIRY_MINUTES.toLong()), hit.size)
                    return hit
                }
            }
        } else {
            skipDiskOnce = false
        }

        // Only requests that reach the network count as misses.
        cacheMisses.incrementAndGet()
        val req = Request.Builder().url(url).build()

        return try {
            client.newCall(req).execute().use { resp ->
                val strings = desktopAppStrings()
                if (!resp.isSuccessful) {
                    // Non-2xx statuses are thrown so that the catch below can try the disk copy.
                    throw IOException(String.format(strings.catalogHttpErrorFmt, resp.code))
                }
                val json = resp.body?.string()
                    ?: throw IOException(strings.catalogNoResponse)
                val parsed = gson.fromJson(json, Any::class.java)
                    ?: throw IOException(strings.catalogInvalidResponse)
                normalizeListResponse(parsed)
                    .map { it.normalizeArtwork() as Map<String, Any?> }
                    .also { list ->
                        if (list.isNotEmpty()) {
                            // Before storing, expired entries are purged. If 50 live entries
                            // remain, the least recently accessed one is removed, and remove(key,
                            // value) skips it if another thread has already replaced it.
                            catalogCache.entries.removeIf { it.value.expiresAt <= System.nanoTime() }
                            if (catalogCache.size >= MAX_CACHE_SIZE) {
                                catalogCache.entries
                                    .minByOrNull { it.value.lastAccessNanos }
                                    ?.let { catalogCache.remove(it.key, it.value) }
                            }
                            catalogCache[url] = CachedCatalog(
                                list,
                                System.nanoTime() + TimeUnit.MINUTES.toNanos(CACHE_EXPIRY_MINUTES.toLong()),
                                list.size,
                            )
                            // Only non-empty lists are cached or written to disk, so an empty
                            // reply is fetched again next time.
                            runCatching { disk?.put(url, list) }
                        }
                    }
            }
        } catch (e: Exception) {
            // Uses any non-empty disk copy regardless of its age.
            disk?.get(url)?.takeIf { it.isNotEmpty() }?.let { return it }
            throw IOException(desktopAppStrings().catalogLoadError)
        }
    }
}
