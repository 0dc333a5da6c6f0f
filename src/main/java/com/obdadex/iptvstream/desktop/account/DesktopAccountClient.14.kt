/*
 * Groups plain value types inside an otherwise empty class, holding coffee purchase settings with
 * their tiers, device records, remote commands and online subtitle entries; being data classes,
 * they compare by field values.
 */
package com.obdadex.iptvstream.desktop.account

class DesktopAccountClient {
    data class CoffeeConfig(
        val buyUrl: String,
        val iban: String,
        val tiers: List<CoffeeTier>,
    )

    /**
     * A tier built without a url gets an empty string.
     */
    data class CoffeeTier(
        val id: String,
        val cups: Int,
        val priceTr: String,
        val priceInt: String,
        val url: String = "",
    )

    data class DeviceInfo(
        val id: String,
        val name: String,
        val kind: String,
        val lastSeen: Long,
        val online: Boolean,
    )

    /**
     * The payload is nullable, so a command may carry none.
     */
    data class RemoteCommand(val id: String, val command: String, val payload: String?)

    data class OnlineSub(
        val id: Long,
        val lang: String,
        val name: String,
        val fps: Double,
        val hi: Boolean,
        val downloads: Long,
        val trusted: Boolean,
    )

    companion object {
    }
}
