/*
 * Comparator that orders map entries by their Int value, largest first.
 */
package com.obdadex.iptvstream.desktop.data.db

import kotlin.comparisons.compareValues

// Orders map entries by their Int value, highest first (b is compared before a).
private class DesktopDatabaseAllGenresSortedByDescending : Comparator<Any?> {
    /**
     * Both casts throw unless each argument is a map entry holding a non-null Int value.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(((b as Map.Entry<*, *>).value as Int), ((a as Map.Entry<*, *>).value as Int))
}
