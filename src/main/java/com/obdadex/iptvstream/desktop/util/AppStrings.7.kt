/*
 * Holds the user-facing text for one language as named string properties, grouped by screen area:
 * navigation, downloads, metadata keys, media folders, addons and the player.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * The language is fixed when the object is built, but every text property is a var that starts as
 * an empty string, so each one shows nothing until code assigns it.
 */
class AppStrings(val language: AppLanguage) {
    var navChannels = ""
    var navVod = ""
    var navSeries = ""
    var navSettings = ""
    var navDownloads = ""

    // Downloads
    var downloadsTitle = ""
    var downloadedContent = ""
    var downloadedContentSub = ""
    var downloadLocationSub = ""
    var recentDownloads = ""
    var noDownloadsFound = ""
    var downloadCancel = ""
    var downloadDelete = ""
    var downloadQueued = ""
    var downloadInvalidUrl = ""
    var downloadHlsUnsupported = ""
    var downloadStartFailed = ""
    /**
     * Queued has two properties: downloadQueued sits with the action messages above, and
     * downloadStateQueued starts this run of state labels.
     */
    var downloadStateQueued = ""
    var downloadStateRunning = ""
    var downloadStateDownloading = ""
    var downloadStateSucceeded = ""
    var downloadStateFailed = ""
    var downloadStateCancelled = ""
    var downloadStateBlocked = ""
    var downloadSavedLocation = ""
    var downloadClearFinished = ""
    var downloadPercentDownloaded = ""
    var downloadCompletedAt = ""
    /**
     * Each failure message has its own property, so it can be set separately from the others.
     */
    var errorNoDestination = ""
    var errorOpenFailed = ""
    var errorNotDirectFile = ""
    var errorEmptyBody = ""
    var errorIncomplete = ""
    var errorUnknown = ""
    var errorHttpServer = ""

    // Metadata / API Keys
    var metadataSettingsTitle = ""
    /**
     * Labels and hints for the TMDB and OMDb API key fields, followed by the save action and its
     * confirmation text.
     */
    var tmdbApiKey = ""
    var tmdbApiKeySub = ""
    var omdbApiKey = ""
    var omdbApiKeySub = ""
    var saveApiKey = ""
    var apiKeySaved = ""
    var metadataLanguageNote = ""

    var mediaMovies = ""
    var mediaDocuments = ""
    var mediaGallery = ""
    var mediaDownloads = ""

    // Addons
    var addons = ""
    var addonUrl = ""
    var addAddon = ""
    var addonAdded = ""
    var addonInvalid = ""
    var addonNoStreams = ""
    var addonBrowse = ""
    var addonLoadMore = ""
    var addonPickSource = ""
    var noAddonsYet = ""

    // Player
    var playerAudio = ""
    var playerSubtitles = ""
    var playerVariants = ""
    var playerNextEpisode = ""
    var playerPrevEpisode = ""
    var playerSkipIntro = ""
    var playerPlaying = ""
    var playerResume = ""
    var playerMainMenu = ""
    /**
     * navLibrary sits among the player strings but uses the nav prefix of the properties at the
     * top.
     */
    var navLibrary = ""
    var playerSystem = ""
    var playerAddSource = ""

}
