/*
 * Orders string keys numerically, placing keys that are not integers last.
 */
package com.obdadex.iptvstream.desktop

private class NumericKeyComparator2 : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.toIntOrNull() ?: Int.MAX_VALUE, b.toIntOrNull() ?: Int.MAX_VALUE)
}
