/*
 * Ranks browse items only by whether onClick is set, returning 0 for two alike.
 */
package com.obdadex.iptvstream.desktop

// Orders items that have a click action before those that don't
class OnClickDescendingComparator : Comparator<DesktopBrowseItem> {
    /**
     * The arguments are swapped because compareValues ranks false before true.
     */
    override fun compare(a: DesktopBrowseItem, b: DesktopBrowseItem): Int = compareValues(b.onClick != null, a.onClick != null)
}
