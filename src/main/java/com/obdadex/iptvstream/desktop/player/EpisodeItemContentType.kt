/*
 * Always reports a null content type for every episode index.
 */
package com.obdadex.iptvstream.desktop.player

class EpisodeItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
