/*
 * Fetches and caches ratings per title on background threads, keyed by "movie:" or "tv:" plus a
 * numeric id. start loads the database cache once, queues stale or unknown keys, and launches one
 * batch lookup thread, three fill threads and one flush thread. Lookup results go into ratings and
 * pendingWrites. Keys the batch call reports as pending move to pendingQueue for the fill threads.
 * If the batch endpoint is unsupported, both loops stop and four per-key workers drain the same
 * queue. The flusher persists pendingWrites and bumps version so Compose readers recompose.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DesktopTmdbClient
import com.obdadex.iptvstream.desktop.util.AppLogger
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque

/**
 * Yapımların puanlarını arka planda sorgular ve önbelleğe alır.
 *
 *  - Puanlar önce toplu uçtan istenir; 30 günden eski ya da bilinmeyen anahtarlar kuyruğa girer.
 *  - Toplu uç "bekliyor" dediği anahtarlar dolgu iş parçacıklarıyla yeniden denenir;
 *    birkaç denemeden sonra puansız olarak kaydedilir.
 *  - Gateway toplu ucu desteklemiyorsa tek tek sorguya geçilir.
 *  - Sonuçlar periyodik olarak veritabanına yazılır.
 */
object DesktopRatingEnricher {

    /**
     * The value is 30*24*60*60*1000 = 2,592,000,000 ms, which only fits because the first operand
     * is a Long.
     */
    private const val REFRESH_MS = 30L * 24 * 60 * 60 * 1000   // 30 gün
    /**
     * A rating backed by fewer votes than this is reported as NaN by rating.
     */
    private const val MIN_VOTES = 30
    private const val LOOKUP_CHUNK = 500
    private const val FILL_CHUNK = 15
    /** Dolgu iş parçacığı sayısı. */
    private const val FILL_THREADS = 3
    private const val MAX_FILL_ATTEMPTS = 3
    private const val MAX_LOOKUP_FAILURES = 12

    /**
     * In-memory cache shared by all threads: rating reads it, and store writes to it.
     */
    private val ratings = ConcurrentHashMap<String, DesktopDatabase.CachedRating>()
    /**
     * Nothing in the code removes keys from this set, so a later start call never queues the same
     * key again.
     */
    private val queued = ConcurrentHashMap.newKeySet<String>()
    private val queue = LinkedBlockingDeque<String>()
    private val pendingQueue = LinkedBlockingDeque<String>()
    /**
     * Counts how many pending replies each key has received, across all fill threads.
     */
    private val fillAttempts = ConcurrentHashMap<String, Int>()
    /**
     * Set only by switchToLegacy. Both loops check it only before draining their next chunk.
     */
    @Volatile private var legacyMode = false
    /**
     * Rows not yet written to the database. The flusher removes the ones it writes.
     */
    private val pendingWrites = ConcurrentHashMap<String, DesktopDatabase.CachedRating>()

    @Volatile private var loaded = false
    @Volatile private var workersStarted = false

    /** Yeni puan geldikçe artan sürüm — okuyucular recomposition tetikler. */
    var version by mutableIntStateOf(0)
        private set
    /** Durum rozeti için kalan iş (sorgu kuyruğu + detay çekimi). */
    var remaining by mutableIntStateOf(0)
        private set

    /** Öğeden puan anahtarı ("movie:123" / "tv:123"); geçerli tmdb_id yoksa null. */
    fun ratingKey(item: Map<String, Any?>): String? {
        // Numbers are taken as longs. A string such as "123.0" becomes "123". An empty, non-digit
        // or "0" string gives null.
        val id = (item["tmdb_id"] as? Number)?.toLong()?.toString()
            ?: item["tmdb_id"]?.toString()?.trim()?.substringBefore('.')
                ?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) && it != "0" }
            ?: return null
        // The mere presence of the series_id key marks a series, even if its value is null.
        return if (item.containsKey("series_id")) "tv:$id" else "movie:$id"
    }

    /** null: puan henüz bilinmiyor; Double.NaN: puan yok ya da oy sayısı yetersiz. */
    fun rating(item: Map<String, Any?>): Double? {
        val key = ratingKey(item) ?: return null
        val r = ratings[key] ?: return null
        return when {
            // For example, 7.5 with 12 votes gives NaN, which separates a known but unusable
            // rating from null, meaning not fetched yet.
            r.rating > 0 && r.voteCount >= MIN_VOTES -> r.rating
            else -> Double.NaN
        }
    }

    /** Bayat/bilinmeyen puanlar için arka plan sorgusunu başlatır. İdempotent. */
    fun start(db: DesktopDatabase, client: DesktopTmdbClient, items: List<Map<String, Any?>>) {
        // Uses the same lock as switchToLegacy, so the cache load, queueing and thread start are
        // atomic across concurrent calls.
        synchronized(this) {
            if (!loaded) {
                loaded = true
                // A failed load is swallowed, and enrichment starts from an empty cache.
                runCatching { ratings.putAll(db.loadRatingCache()) }
                version += 1
            }
            val now = System.currentTimeMillis()
            items.asSequence().mapNotNull(::ratingKey).forEach { key ->
                val cached = ratings[key]
                // An entry fetched 10 days ago is skipped, while one fetched 31 days ago is queued
                // again.
                if (cached != null && (now - cached.fetchedAt) <= REFRESH_MS) return@forEach
                if (queued.add(key)) queue.add(key)
            }
            updateRemaining()
            // Threads start only once. A call that queues nothing leaves them unstarted, so a
            // later call can still start them.
            if (workersStarted || queue.isEmpty()) return
            workersStarted = true
        }
        AppLogger.i("RatingEnricher", "Puan sorgusu: ${queue.size} yapım, önbellekte ${ratings.size}")
        Thread({ lookupLoop(client) }, "rating-lookup").apply { isDaemon = true }.start()
        repeat(FILL_THREADS) { n ->
            Thread({ fillLoop(client) }, "rating-fill-$n")
                .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
        Thread({ flusher(db) }, "rating-enricher-flush").apply { isDaemon = true }.start()
    }

    private fun updateRemaining() {
        remaining = queue.size + pendingQueue.size
    }

    /**
     * A null details value stores a zero row stamped now. rating reports it as NaN, and start will
     * not refetch it for 30 days.
     */
    private fun store(key: String, d: DesktopTmdbClient.TmdbDetails?) {
        val row = DesktopDatabase.CachedRating(
            d?.rating ?: 0.0,
            d?.voteCount ?: 0,
            d?.year ?: "",
            d?.genres ?: "",
            System.currentTimeMillis(),
        )
        ratings[key] = row
        pendingWrites[key] = row
    }

    private fun drain(source: LinkedBlockingDeque<String>, max: Int): List<String> {
        // take blocks until at least one key arrives, and drainTo then adds up to max-1 more
        // without waiting, so a chunk holds 1 to max keys.
        val first = source.take()
        return ArrayList<String>(max).apply { add(first); source.drainTo(this, max - 1) }
    }

    private fun lookupLoop(client: DesktopTmdbClient) {
        var failures = 0
        while (!legacyMode) {
            val chunk = drain(queue, LOOKUP_CHUNK)
            val res = client.ratingsBatch(chunk, false)
            when {
                // On a failed call the chunk goes back to the head of the queue. The wait grows 3
                // s, 6 s and so on up to 60 s. After 12 failures in a row both queues are cleared
                // and the thread ends.
                res == null -> {
                    chunk.forEach { queue.addFirst(it) }
                    failures++
                    if (failures >= MAX_LOOKUP_FAILURES) {
                        AppLogger.w("RatingEnricher", "Gateway yanıt vermiyor — puan taraması durduruldu (${queue.size} başlık atlandı)")
                        queue.clear()
                        pendingQueue.clear()
                        updateRemaining()
                        return
                    }
                    Thread.sleep((failures * 3_000L).coerceAtMost(60_000L))
                }
                // The chunk is put back before switching, so the legacy workers process it too.
                res.unsupported -> {
                    chunk.forEach { queue.addFirst(it) }
                    switchToLegacy(client)
                    return
                }
                else -> {
                    // Only consecutive failures count toward the limit.
                    failures = 0
                    res.ratings.forEach(::store)
                    res.pending.forEach { pendingQueue.addLast(it) }   // bekleyenleri dolgu döngüsü tamamlar
                    updateRemaining()
                }
            }
        }
    }

    /**
     * Dolgu döngüsü — toplu uçta "bekliyor" dönen anahtarları yeniden sorgular;
     * MAX_FILL_ATTEMPTS denemeden sonra puansız kaydeder.
     */
    private fun fillLoop(client: DesktopTmdbClient) {
        var idle = 0
        while (!legacyMode) {
            val chunk = drain(pendingQueue, FILL_CHUNK)
            val res = client.ratingsBatch(chunk)
            // On failure the keys go to the tail of the queue, and this thread backs off 3 s per
            // idle round, up to 60 s.
            if (res == null || res.unsupported) {
                chunk.forEach { pendingQueue.addLast(it) }
                idle++
                Thread.sleep((idle * 3_000L).coerceAtMost(60_000L))   // kısa geri çekilme
                continue
            }
            // Gelen puanları yaz, hâlâ bekleyenleri deneme sınırına kadar yeniden sıraya koy.
            res.ratings.forEach(::store)
            res.pending.forEach { key ->
                val attempts = fillAttempts.merge(key, 1) { a, b -> a + b } ?: 1
                if (attempts < MAX_FILL_ATTEMPTS) pendingQueue.addLast(key) else store(key, null)
            }
            updateRemaining()
            // Puan geldiyse hemen devam et; hiç gelmediyse artan aralıkla bekle.
            if (res.ratings.isNotEmpty()) {
                idle = 0
            } else {
                // Rounds that yield no ratings back off by 5 s steps up to 60 s. Any rating resets
                // the wait.
                idle++
                Thread.sleep((idle * 5_000L).coerceAtMost(60_000L))
            }
        }
    }

    /** Gateway toplu /ratings ucunu desteklemiyorsa kuyruktakileri tek tek sorguya geçirir. */
    private fun switchToLegacy(client: DesktopTmdbClient) {
        // Check and set happen under the lock, so the legacy workers are started only once.
        synchronized(this) {
            if (legacyMode) return
            legacyMode = true
        }
        AppLogger.w("RatingEnricher", "Gateway /ratings desteklemiyor — tek tek sorguya geçildi")
        // Keys still pending join the main queue, so the per-key workers handle them as well.
        pendingQueue.drainTo(queue)
        repeat(4) { n ->
            Thread({ worker(client) }, "rating-enricher-$n")
                .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
    }

    /** Eski uyumluluk yolu: kuyruktaki her anahtarı tek tek sorgular. */
    private fun worker(client: DesktopTmdbClient) {
        var failures = 0
        while (true) {
            val key = queue.take()
            // For "tv:42", kind is "tv" and id is 42. A non-numeric id skips the call and stores
            // an empty row.
            val kind = key.substringBefore(':')
            val id = key.substringAfter(':').toIntOrNull()
            val d = id?.let { client.ratingById(kind, it) }
            // A failed fetch re-queues the key at the tail. Each thread backs off by 2 s per
            // failure, up to 60 s.
            if (d == null && id != null) {
                queue.addLast(key)
                failures++
                Thread.sleep((failures * 2_000L).coerceAtMost(60_000L))
                continue
            }
            failures = 0
            store(key, d)
            updateRemaining()
            // Pauses between single requests.
            Thread.sleep(120)
        }
    }

    /** Bekleyen puanları kuyruklar boşalana kadar en fazla ~3 sn aralıkla toplu olarak diske yazar. */
    private fun flusher(db: DesktopDatabase) {
        var lastBump = 0L
        var lastWrite = 0L
        while (true) {
            Thread.sleep(1_000)
            if (pendingWrites.isEmpty()) continue
            // While work remains, writes are spaced at least 3 s apart. Once both queues are
            // empty, writes happen every second.
            val done = queue.isEmpty() && pendingQueue.isEmpty()
            val now = System.currentTimeMillis()
            if (!done && lastWrite != 0L && now - lastWrite < 3_000) continue
            lastWrite = now
            // The write works on a snapshot while other threads keep adding. Once it is written,
            // only the rows still holding their snapshotted value are removed; a failed write
            // keeps them all for the next pass.
            val batch = HashMap(pendingWrites)
            runCatching { db.putRatingCache(batch) }.onSuccess { batch.forEach { (key, row) -> pendingWrites.remove(key, row) } }.onFailure { AppLogger.w("RatingEnricher", "Puanlar kaydedilemedi", it) }
            // The first write always bumps version. After that, bumps come at most every 10 s,
            // except when all work is done.
            if (lastBump == 0L || now - lastBump > 10_000 || done) {
                version++
                lastBump = now
            }
            if (done) AppLogger.i("RatingEnricher", "Puanlar tamamlandı (${ratings.size})")
        }
    }
}
