/*
 * Content-type function that returns null for every item.
 */
package com.obdadex.iptvstream.desktop

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
