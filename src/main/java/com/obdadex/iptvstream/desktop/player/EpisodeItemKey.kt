/*
 * Maps a list index to a key by passing the index and its item to key.
 */
package com.obdadex.iptvstream.desktop.player

class EpisodeItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
