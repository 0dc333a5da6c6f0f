package com.obdadex.iptvstream.desktop.util

import androidx.compose.runtime.internal.StabilityInferred

/**
 * UI strings, including those for sorting, search results, seasons, themes,
 * background styles, sizing, playback and PIN or adult-content settings.
 */
@StabilityInferred(parameters = 0)
class AppStrings(
    val apiSettingsTitle: String,
    val pinSetTitle: String,

    // ── Sort (Search screen) ─────────────────────────────────────────────────
    var sortRelevance: String,
    var sortRatingLabel: String,
    var sortYearLabel: String,
    var sortNameLabel: String,

    // ── Search status / results ──────────────────────────────────────────────
    var resultsCountFmt: String,

    // ── Media info screen ────────────────────────────────────────────────────
    var catalogLoadingRetry: String,

    // ── Search ───────────────────────────────────────────────────────────────
    var noResultsSub: String,
    var clickToWatch: String,
    var startSearching: String,
    var searchEmptyHint: String,
    var ratingsLoadingFmt: String,
    var typeMovie: String,
    var typeSeries: String,
    var remainingFmt: String,
    var liveBadge: String,
    var livePreview: String,
    var seasonCountFmt: String,
    var seasonLabelFmt: String,
    var seasonHeaderFmt: String,
    var contentLabel: String,

    // ── Home ────────────────────────────────────────────────────────────────
    var obdadexPick: String,
    var seriesDiscovery: String,
    var newlyAdded: String,

    // ── Settings: Appearance card ────────────────────────────────────────────
    var appearanceSub: String,
    var themeModeLabel: String,
    var darkModeLabel: String,
    var lightModeLabel: String,
    var themeLabel: String,
    var backgroundLabel: String,
    var bgPlain: String,
    var bgGlow: String,
    var bgAurora: String,
    var bgNebula: String,
    var bgCyber: String,
    var bgMesh: String,
    var bgPattern: String,
    var bgBrand: String,
    var bgOcean: String,
    var bgEmber: String,
    var bgPrism: String,
    var bgVoid: String,
    var bgLava: String,
    var bgMagma: String,
    var bgSpark: String,
    var bgSunset: String,
    var bgCrimson: String,
    var bgSolar: String,
    var uiScaleLabel: String,
    var sizeSmall: String,
    var sizeNormal: String,
    var sizeLarge: String,
    var startScreenLabel: String,
    var playback: String,
    var playbackCardSub: String,
    var autoLabel: String,
    var aspectFillLabel: String,
    var secondsAbbr: String,
    var videoEnhancerNote: String,
    var audioBoostTitle: String,
    var audioBoostSub: String,
    var offLabel: String,
    var pinMustBe4: String,
    var adultContentLock: String,
    var adultLockOn: String,
    var adultLockOff: String,
    var pinRequired: String,
    var saveLabel: String,
    var sourceCardTitle: String,
)
