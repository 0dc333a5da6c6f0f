/*
 * Decides which catalog entries parental control hides by matching names against a fixed keyword
 * pattern. restrictedCategoryIds turns categories whose names match into a set of normalized ids.
 * isItemLocked then checks those ids against an item's category id, its category id list and those
 * of its variants.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.util.UrlNormalizer

object DesktopParentalControl {
    /**
     * Keywords match only as whole tokens, since a letter or digit on either side blocks the
     * match: "Adult TV" matches, "adultswim" does not.
     */
    private val restrictedWords = Regex(
        "(^|[^a-z0-9])(adult|xxx|18\\+|erotik|porno|porn|yetişkin|kilitli)([^a-z0-9]|$)",
        RegexOption.IGNORE_CASE,
    )

    fun isRestricted(name: String?): Boolean {
        val text = name ?: return false
        return restrictedWords.containsMatchIn(text)
    }

    fun restrictedCategoryIds(categories: List<Map<String, Any?>>): Set<String> =
        categories.filter { isRestricted(it["category_name"]?.toString()) }
            .map { UrlNormalizer.normalizeXtreamId(it["category_id"]) }.toSet()

    fun isItemLocked(item: Map<String, Any?>, restrictedIds: Set<String>): Boolean {
        if (isRestricted(item["name"]?.toString())) return true
        // An item that carries its category's name is locked by it too (catalogue items do).
        if (isRestricted(item["category_name"]?.toString())) return true
        // The raw category id is scanned as text too, so an id that itself holds a keyword locks
        // the item with no matching category.
        val categoryText = item["category_id"]?.toString().orEmpty()
        if (isRestricted(categoryText)) return true
        if (UrlNormalizer.normalizeXtreamId(item["category_id"]) in restrictedIds) return true
        if ((item["category_ids"] as? List<*>)?.any { UrlNormalizer.normalizeXtreamId(it) in restrictedIds } == true) return true
        val variants = item["variants"] as? List<*> ?: return false
        return variants.filterIsInstance<Map<String, Any?>>().any { variant ->
            UrlNormalizer.normalizeXtreamId(variant["category_id"]) in restrictedIds ||
                (variant["category_ids"] as? List<*>)?.any { UrlNormalizer.normalizeXtreamId(it) in restrictedIds } == true
        }
    }
}

/** True when parental control hides [item] by its own name, its category text or its category's name. */
fun desktopParentalItemLocked(item: Map<String, Any?>): Boolean =
    DesktopParentalControl.isItemLocked(item, emptySet())

/** True when parental control hides [item], also through the restricted category ids of its list. */
fun desktopParentalItemLocked(item: Map<String, Any?>, restrictedIds: Set<String>): Boolean =
    DesktopParentalControl.isItemLocked(item, restrictedIds)

/** True when parental control hides a live channel by its name or its category's name. */
fun desktopLiveChannelLocked(channel: DesktopLiveChannelRef): Boolean =
    DesktopParentalControl.isRestricted(channel.name) || DesktopParentalControl.isRestricted(channel.categoryName)

/** The parental lock of the current profile: its "parentalEnabled" setting, overlaid at selection. */
fun desktopParentalEnabled(db: DesktopDatabase): Boolean =
    runCatching { db.getSetting("parentalEnabled") }.getOrNull()?.trim()?.equals("true", ignoreCase = true) == true
