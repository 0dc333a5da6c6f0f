/*
 * Sort orders for media lists, which sortDesktopMedia applies.
 */
package com.obdadex.iptvstream.desktop

enum class DesktopMediaSort {
    RATING,
    YEAR_NEWEST,
    YEAR_OLDEST,
    NEWEST_ADDED,
    TITLE_AZ,
    TITLE_ZA,
}
