package com.obdadex.iptvstream.desktop

/** One message of the assistant chat, optionally with an image and recommended picks. */
internal data class AssistantMessage(
    val role: String,
    val text: String = "",
    val imageUrl: String? = null,
    val picks: List<AssistantPick> = emptyList(),
    val error: Boolean = false
)
