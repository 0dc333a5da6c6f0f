/*
 * Immutable value records for cloud account data, with no behaviour of their own. Sources carry
 * optional credentials, and list items, lists and profiles carry a position or settings. Lists,
 * profiles and watched entries share a Long at field and a removed flag, so a removed record can
 * still be kept and passed on. Only CloudWatchedEntry gives defaults, so it alone can be built
 * from just a key.
 */
package com.obdadex.iptvstream.desktop.account

// Nested data classes that hold cloud source, list, list item, profile and watched-entry records.
object DesktopAccountClient {

    // ---------------- Sources ----------------
    data class CloudSource(
        val id: String,
        val type: String,
        val name: String,
        val url: String,
        val username: String?,
        val password: String?,
    )

    // ---------------- Lists ----------------
    data class CloudListItem(
        val url: String,
        val name: String,
        val logo: String,
        val epgId: String,
        val position: Int,
    )

    /**
     * Equality comes from the data class, so two lists match only when every field matches,
     * including each item in order.
     */
    data class CloudList(
        val id: String,
        val name: String,
        val position: Int,
        val items: List<CloudListItem>,
        val at: Long,
        val removed: Boolean,
    )

    // ---------------- Profiles ----------------
    data class CloudProfile(
        val id: String,
        val name: String,
        val avatar: String,
        val isKids: Boolean,
        val settings: Map<String, Any?>?,
        val at: Long,
        val removed: Boolean,
    )

    // ---------------- Watched (movie/episode entries) ----------------
    data class CloudWatchedEntry(
        val key: String,
        val title: String = "",
        val seriesId: String = "",
        val epId: String = "",
        val at: Long = 0L,
        val removed: Boolean = false,
    )

}
