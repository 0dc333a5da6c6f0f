/*
 * The loose map a catalogue item, a live channel or a search result arrives as.
 */
package com.obdadex.iptvstream.desktop

/** A decoded JSON object or a catalogue item: field name to value. */
internal typealias JsonMap = Map<String, Any?>
