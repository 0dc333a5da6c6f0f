/*
 * Orders JsonMap entries by their lowercased name text, and compareValues puts entries without a
 * name first.
 */
package com.obdadex.iptvstream.desktop

private class ByLowercaseNameComparator : Comparator<JsonMap> {
    override fun compare(
        o1: JsonMap,
        o2: JsonMap,
    ): Int {
        return compareValues(
            o1["name"]?.toString()?.lowercase(),
            o2["name"]?.toString()?.lowercase(),
        )
    }
}
