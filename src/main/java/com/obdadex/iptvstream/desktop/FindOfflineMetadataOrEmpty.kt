/*
 * Looks up locally stored metadata for the cleaned title and the selection's year, turning any
 * thrown error into an empty map.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase

internal suspend fun findOfflineMetadataOrEmpty(
    database: DesktopDatabase,
    cleanTitle: String,
    selected: Map<String, Any?>,
): Map<String, String> = runCatching {
    database.findOfflineMetadata(cleanTitle, selected["year"]?.toString())
}.getOrDefault(emptyMap())
