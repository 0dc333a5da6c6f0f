/*
 * Adapts a per-item key function to index lookups over the channel items.
 */
package com.obdadex.iptvstream.desktop

internal class DesktopChannelListItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
