package com.obdadex.iptvstream.desktop

/** A title recommended by the assistant, together with its catalog item. */
data class AssistantPick(val kind: String, val title: String, val item: Map<String, Any?>)
