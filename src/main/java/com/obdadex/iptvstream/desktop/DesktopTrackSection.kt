package com.obdadex.iptvstream.desktop

/** Ses/altyazı parça bölümü. */
enum class DesktopTrackSection { AUDIO, SUBTITLE }
