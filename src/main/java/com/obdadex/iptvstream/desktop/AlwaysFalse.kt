/*
 * Provides a reusable no-argument predicate whose answer is always false.
 */
package com.obdadex.iptvstream.desktop

internal object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
