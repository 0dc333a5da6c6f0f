/*
 * Stores parsed catalogs keyed by URL as lists of string-keyed maps; the fetch-time lookup
 * defaults to null, so implementations need not track timestamps.
 */
package com.obdadex.iptvstream.desktop.data.remote

interface DiskCatalogCache {
    /** Returns the cached catalog for [url]; null otherwise. */
    fun get(url: String): List<Map<String, Any?>>?

    /** Stores a fresh catalog for [url]. */
    fun put(url: String, items: List<Map<String, Any?>>)

    /** Returns when the catalog for [url] was stored, or null if unknown. */
    fun getFetchedAt(url: String): Long? = null

    /** Invalidates the full catalog cache. */
    fun clear()
}
