package com.obdadex.iptvstream.desktop

/** null = 분류 안 함. */
private val DesktopHomeScreenNoContentType: (Any?) -> Any? = { null }
