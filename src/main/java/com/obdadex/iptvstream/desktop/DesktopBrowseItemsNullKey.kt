/*
 * Maps any item to null, serving as a key function.
 */
package com.obdadex.iptvstream.desktop

internal object DesktopBrowseItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
