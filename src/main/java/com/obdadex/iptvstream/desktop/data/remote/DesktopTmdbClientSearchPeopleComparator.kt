/*
 * Ranks map entries 1 when known_for_department is Acting or Directing and 0 otherwise, including
 * when it is missing, then sorts higher ranks first.
 */
package com.obdadex.iptvstream.desktop.data.remote

import kotlin.comparisons.compareValues

/**
 * Sorts people descending by department, so that entries known for acting
 * or directing come before everyone else.
 */
class DesktopTmdbClientSearchPeopleComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val bMap = b as Map<*, *>
        val bDepartmentValue = bMap["known_for_department"]
        val bDepartment = bDepartmentValue?.toString()
        val bRank: Comparable<Int> = if (bDepartment != "Acting" && bDepartment != "Directing") 0 else 1
        val aMap = a as Map<*, *>
        val aDepartmentValue = aMap["known_for_department"]
        val aDepartment = aDepartmentValue?.toString()
        // The arguments are swapped for descending order: a Acting (1) against b Writing (0) gives
        // compareValues(0, 1) < 0, so a sorts first.
        return compareValues(bRank, if (aDepartment != "Acting" && aDepartment != "Directing") 0 else 1)
    }
}
