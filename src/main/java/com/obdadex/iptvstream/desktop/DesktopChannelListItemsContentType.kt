/*
 * Adapts a per-item content type function to index lookups over items; null results pass through.
 */
package com.obdadex.iptvstream.desktop

internal class DesktopChannelListItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
