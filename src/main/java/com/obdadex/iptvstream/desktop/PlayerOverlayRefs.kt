/*
 * Holds nullable references to the bars overlay and two SkipIntroOverlay instances, all null until
 * assigned.
 */
package com.obdadex.iptvstream.desktop

/**
 * Références aux overlays player périphériques (barres, intro, épisode suivant).
 */
class PlayerOverlayRefs {
    var bars: PlayerBarsOverlay? = null
    var skip: SkipIntroOverlay? = null
    var next: SkipIntroOverlay? = null
}
