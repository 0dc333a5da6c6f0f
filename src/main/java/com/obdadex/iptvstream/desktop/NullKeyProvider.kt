/*
 * Shared key function that ignores its argument and always returns null.
 */
package com.obdadex.iptvstream.desktop

private object NullKeyProvider : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
