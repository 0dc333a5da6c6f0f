/*
 * Holds texts with no logic of its own: every property is a var that starts as an empty string, so
 * whatever fills it must run before a screen reads a text, and a text never set simply reads as
 * empty rather than failing.
 */
package com.obdadex.iptvstream.desktop.util

// UI string properties for the source, data, about, shortcuts, player and HUD texts.
class AppStrings {

    // ---- Source / data ----
    var sourceCardTitle: String = ""
    var sourceCardSub: String = ""
    var newSource: String = ""
    var dataCardTitle: String = ""
    var dataCardSub: String = ""
    var clearHistoryBtn: String = ""
    var clearCacheBtn: String = ""
    var historyCleared: String = ""
    /**
     * The class stores this text exactly as assigned and formats nothing itself, so any
     * substitution into it is up to the code that reads it.
     */
    var historyClearFailedFmt: String = ""
    var cacheCleared: String = ""
    var cacheClearFailedFmt: String = ""

    var downloadsFolder: String = ""
    var chooseDownloadsFolder: String = ""
    var folderUpdated: String = ""
    var changeFolder: String = ""
    var openFolder: String = ""

    // ---- About ----
    var aboutTitle: String = ""
    var aboutCardSub: String = ""
    var aboutVersionFmt: String = ""
    var aboutDisclaimer: String = ""

    // ---- Shortcuts ----
    var shortcutsTitle: String = ""
    var shortcutsSub: String = ""
    var scBack: String = ""
    var scPlayPause: String = ""
    var scSeek: String = ""
    var scFullscreen: String = ""
    var scEpisodeList: String = ""
    var scVolume: String = ""
    /**
     * Key labels are kept apart from the action labels above, so each action text and each key
     * text is assigned and read on its own.
     */
    var scKeySpace: String = ""
    var scKeyLeft: String = ""
    var scKeyRight: String = ""
    var scKeyUp: String = ""
    var scKeyDown: String = ""
    var wordOr: String = ""

    // ---- Adding a source ----
    var sourceType: String = ""
    var pasteLinkHint: String = ""
    var invalidLink: String = ""
    var defaultSourceName: String = ""
    var sourceAdded: String = ""
    var connectionFailedFmt: String = ""
    var addAndValidate: String = ""
    var sourceHelpText: String = ""
    var infoLabel: String = ""
    var copyLabel: String = ""
    var urlPlaceholder: String = ""
    var xtreamUrlHint: String = ""
    var m3uUrlHint: String = ""
    var settingsSub: String = ""

    // ---- Player ----
    var playerPreparing: String = ""
    /**
     * Player status texts default to empty like the rest, so a status shown before assignment
     * appears blank.
     */
    var playerNotStarted: String = ""
    var playerResuming: String = ""
    var playerOpening: String = ""
    var playerBufferingFmt: String = ""
    var playerPaused: String = ""
    var playerStopped: String = ""

    // ---- HUD ----
    var hudAspectFmt: String = ""
    var hudSpeedFmt: String = ""
    var hudAudioTrack: String = ""
    var hudAudioDelayFmt: String = ""
    var hudSubtitleOn: String = ""
    var hudSubtitleOff: String = ""
    var hudSubtitleSelected: String = ""
    var hudSubtitleDelayFmt: String = ""
    var hudBoostFmt: String = ""
    var hudPlaying: String = ""
}
