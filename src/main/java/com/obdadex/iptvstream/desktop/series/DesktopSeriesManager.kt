/*
 * Turns loosely typed episode data into one shape: a season key mapped to a list of episode maps.
 * Input that is neither a map nor a list yields an empty map.
 */
package com.obdadex.iptvstream.desktop.series

/**
 * Groups raw episode data by season key. Accepts either a map of season to episode list,
 * or a list whose items are per-season episode lists or single episode maps.
 */
fun normalizeEpisodesBySeason(raw: Any?): Map<String, Any> {
    return when (raw) {
        is Map<*, *> -> raw.mapNotNull { (k, v) ->
            val key = k.toString()
            val list = (v as? List<*>)
                ?.mapNotNull { ep -> ep as? Map<*, *> }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            key to list
        }.toMap()

        is List<*> -> {
            val result = linkedMapOf<String, MutableList<Map<*, *>>>()
            raw.forEachIndexed { index, seasonData ->
                when (seasonData) {
                    is List<*> -> {
                        val first = seasonData.firstOrNull() as? Map<*, *>
                        // The key comes from the first episode's season, parsed as a number and
                        // truncated, so "2.0" gives "2"; otherwise the 1-based position is used,
                        // so index 0 gives "1".
                        val seasonKey = first?.let {
                            (it["season"] ?: it["season_num"])
                                ?.toString()
                                ?.toDoubleOrNull()
                                ?.toInt()
                                ?.toString()
                        } ?: (index + 1).toString()
                        // Lists that resolve to the same key are merged, and the linked map keeps
                        // first-seen season order.
                        result.getOrPut(seasonKey) { mutableListOf() }
                            .addAll(seasonData.mapNotNull { it as? Map<*, *> })
                    }
                    is Map<*, *> -> {
                        val seasonKey = (seasonData["season"] ?: seasonData["season_num"])
                            ?.toString()
                            ?.toDoubleOrNull()
                            ?.toInt()
                            ?.toString() ?: "1"
                        result.getOrPut(seasonKey) { mutableListOf() }.add(seasonData)
                    }
                    else -> Unit
                }
            }
            result
        }

        else -> emptyMap()
    }
}
