/*
 * Backs the disk catalog cache with the desktop database, storing each URL's item list as Gson
 * JSON. Database errors are caught, so reads return null and writes do nothing.
 */
package com.obdadex.iptvstream.desktop

import com.google.gson.Gson
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.remote.DiskCatalogCache

class DatabaseCatalogCache(private val db: DesktopDatabase) : DiskCatalogCache {
    override fun get(url: String): List<Map<String, Any?>>? {
        // Gson decodes into generic lists and maps, so numbers come back as Double.
        return runCatching { db.getCatalogCache(url) }.getOrNull()?.let { Gson().fromJson(it, List::class.java) as? List<Map<String, Any?>> }
    }
    override fun put(url: String, items: List<Map<String, Any?>>) {
        runCatching { db.putCatalogCache(url, Gson().toJson(items)) }
    }
    override fun getFetchedAt(url: String): Long? {
        return runCatching { db.getCatalogCacheFetchedAt(url) }.getOrNull()
    }
    override fun clear() {
        runCatching { db.clearCatalogCache() }
    }
}
