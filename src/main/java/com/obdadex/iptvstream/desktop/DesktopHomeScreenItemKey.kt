/*
 * Adapts a per-item key function into an index-based one over a fixed list.
 */
package com.obdadex.iptvstream.desktop

/** 인덱스의 항목을 key 함수에 전달하는 람다. */
private class DesktopHomeScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
