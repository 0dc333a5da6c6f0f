/*
 * Holds an HTTP client and two base addresses, each stripped of surrounding whitespace and every
 * trailing slash (" host/api// " becomes "host/api"); every constructor argument has a default, so
 * a bare call uses the DesktopSecrets values.
 */
package com.obdadex.iptvstream.desktop.account

// Nested data types for account users, app releases, version manifests,
// and cloud favourite and history entries.
internal class DesktopAccountClient(
    private val http: DesktopHttpClient = DesktopHttpClient(),
    private val baseUrl: String = DesktopSecrets.ACCOUNT_API_BASE_URL.trim().trimEnd('/'),
    private val publicBaseUrl: String = DesktopSecrets.ACCOUNT_PUBLIC_API_BASE_URL.trim().trimEnd('/')
) {

    /**
     * Every field is optional, and an omitted mandatory flag reads as false.
     */
    internal data class AppRelease(
        val versionName: String? = null,
        val url: String? = null,
        val storeUrl: String? = null,
        val mandatory: Boolean = false
    )

    /**
     * Releases are keyed by platform string, and the map is empty when none is given.
     */
    internal data class AppVersionManifest(
        val platforms: Map<String, AppRelease> = emptyMap()
    )

    /**
     * Only k and kind are required; removed defaults to false and url to null.
     */
    internal data class CloudFavoriteEntry(
        val k: String,
        val kind: String,
        val title: String = "",
        val logo: String = "",
        val at: Long = 0L,
        val removed: Boolean = false,
        val url: String? = null,
    )

    /**
     * pos and dur are Doubles while at is a Long; only the id fields, track keys and removed have
     * defaults.
     */
    internal data class CloudHistoryEntry(
        val url: String,
        val title: String,
        val logo: String,
        val kind: String,
        val pos: Double,
        val dur: Double,
        val at: Long,
        val contentId: String? = null,
        val audioTrackKey: String? = null,
        val subtitleTrackKey: String? = null,
        val seriesId: String? = null,
        val epId: String? = null,
        val removed: Boolean = false,
    )

    /**
     * username is nullable but has no default, so every caller must pass it, even as null.
     */
    internal data class AccountUser(
        val id: String,
        val name: String,
        val email: String,
        val username: String?,
        val premium: Boolean = false,
    )

}
