/*
 * Orders browse items by whether they have a click handler.
 */
package com.obdadex.iptvstream.desktop

import kotlin.comparisons.compareValues

// Clickable items sort first.
private class DesktopBrowseItemComparator : Comparator<DesktopBrowseItem> {
    /**
     * The arguments are swapped because false compares below true, and items that are both
     * clickable or both not give zero.
     */
    override fun compare(a: DesktopBrowseItem, b: DesktopBrowseItem): Int =
        compareValues(b.onClick != null, a.onClick != null)
}
