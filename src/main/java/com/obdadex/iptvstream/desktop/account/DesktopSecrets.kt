/*
 * Base URLs of the account service's hosts. Each defaults to the host the code names; a system
 * property points it elsewhere, such as at the local stand-in in stubs/.
 */
package com.obdadex.iptvstream.desktop.account

object DesktopSecrets {
    /** Account API (sign-in, devices, sync); `-DaccountApiUrl=…`. */
    val ACCOUNT_API_BASE_URL: String
        get() = System.getProperty("accountApiUrl", DesktopAccountClient.BASE_URL).trim().trimEnd('/')

    /** Public app backend that serves promos.json; `-DappBackendUrl=…`. */
    val ACCOUNT_PUBLIC_API_BASE_URL: String
        get() = System.getProperty("appBackendUrl", "https://app-backend.example").trim().trimEnd('/')

    /** Assistant service; `-DaiServiceUrl=…`. */
    val AI_SERVICE_BASE_URL: String
        get() = System.getProperty("aiServiceUrl", "https://iptv-service.example").trim().trimEnd('/')

    /** Presence service; `-DpresenceUrl=…`. */
    val PRESENCE_BASE_URL: String
        get() = System.getProperty("presenceUrl", "https://presence.example").trim().trimEnd('/')

    /** Subtitle file host; `-DmediaSyncUrl=…`. */
    val MEDIA_SYNC_BASE_URL: String
        get() = System.getProperty("mediaSyncUrl", "https://media-sync.example").trim().trimEnd('/')
}

/** The server the list sync talks to: the account API. */
object Branding {
    fun cliServerUrl(): String = DesktopSecrets.ACCOUNT_API_BASE_URL
}
