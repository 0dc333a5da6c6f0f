/*
 * Groups the plain record types that DesktopDatabase works with: saved playlists, indexed titles,
 * title-index hits and genre rows; it holds no state or methods.
 */
package com.obdadex.iptvstream.desktop.data.db

class DesktopDatabase {

    /**
     * merged defaults to false, so records built without it count as unmerged.
     */
    data class DesktopPlaylistRecord(
        val id: String,
        val name: String,
        val type: String,
        val url: String,
        val username: String,
        val password: String,
        val isActive: Boolean,
        val merged: Boolean = false,
    )

    /**
     * tmdbId and isMovie default to null, so a title can be indexed before it is matched.
     */
    data class IndexedTitle(
        val normalizedTitle: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val popularity: Double,
        val tmdbId: Int? = null,
        val isMovie: Boolean? = null,
    )

    /**
     * Private to DesktopDatabase; keeps only a playlist's connection fields, without id, name or
     * flags.
     */
    private data class PlaylistCacheSource(
        val type: String,
        val url: String,
        val username: String,
        val password: String,
    )

    /**
     * Unlike IndexedTitle, tmdbId is non-null here, so every hit carries an id.
     */
    data class TitleIndexHit(
        val tmdbId: Int,
        val isMovie: Boolean?,
        val title: String,
        val originalTitle: String,
    )

    data class GenreIndexRow(
        val normalizedTitle: String,
        val tmdbId: Int?,
        val isMovie: Boolean?,
        val year: String,
        val genres: String = "",
    )

}
