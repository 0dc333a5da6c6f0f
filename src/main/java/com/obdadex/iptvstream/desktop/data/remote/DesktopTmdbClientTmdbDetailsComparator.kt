/*
 * Sorts map entries ascending by their numeric order, truncated to Int; a missing or non-numeric
 * value counts as 999.
 */
package com.obdadex.iptvstream.desktop.data.remote

import kotlin.comparisons.compareValues

/** Sorts entries ascending by their "order" field; entries without one go last. */
class DesktopTmdbClientTmdbDetailsComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val aMap = a as Map<*, *>
        val aOrderValue = aMap["order"]
        val aNumber = aOrderValue as? Number
        val aOrder: Comparable<Int> = aNumber?.toInt() ?: 999
        val bMap = b as Map<*, *>
        val bOrderValue = bMap["order"]
        val bNumber = bOrderValue as? Number
        // Order 2 against a missing order compares 2 with 999, so the numbered entry comes first.
        return compareValues(aOrder, bNumber?.toInt() ?: 999)
    }
}
