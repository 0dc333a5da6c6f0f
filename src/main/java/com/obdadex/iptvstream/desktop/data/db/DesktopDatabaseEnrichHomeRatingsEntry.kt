/*
 * Holds one catalog item map together with its key, year and lookup keys.
 */
package com.obdadex.iptvstream.desktop.data.db

private data class DesktopDatabaseEnrichHomeRatingsEntry(
    val item: Map<String, Any?>,
    val key: String,
    val year: String,
    val lookupKeys: List<String>,
)
