/*
 * Index-based adapter for a per-item content-type function; indexes outside items throw.
 */
package com.obdadex.iptvstream.desktop

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
