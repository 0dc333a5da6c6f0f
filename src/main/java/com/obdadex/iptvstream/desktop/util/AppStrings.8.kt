/*
 * Bundles every user-facing text used by the desktop screens into one value, grouped by the
 * player, category drawer, locked-database notice, catalog, download button, item detail, episode
 * browser and search.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * Every property is a String with no default, so each constructor call must supply all of them.
 * Named arguments keep values from landing in the wrong slot, since adjacent fields share a type
 * and position alone decides which is which. Being a data class, it compares by content and offers
 * copy for changing a few fields. Because the fields are var and feed equals and hashCode,
 * changing one on an instance held in a hash-based set or map key breaks lookups there.
 */
data class AppStrings(
    // Player
    var playerDownloads: String, var playerEpisodeScrollHint: String,
    var playerEpisodeLabelFmt: String, var playerChannels: String,
    var playerChannelScrollHint: String, var playerPrevChannel: String,
    var playerNextChannel: String, var playerBoost: String,
    // Category drawer
    var drawerMenu: String, var drawerLiveChannels: String,
    var subtitleTrackHeader: String, var channelsListedFmt: String,
    var playerVsrDesc: String, var aspectRatioHeader: String,
    // DB locked
    var dbLockedTitle: String, var dbLockedSub: String,
    // Common
    var noStreamLink: String, var minimize: String, var maximize: String,
    // Catalog screen — error / states
    var catalogLoadError: String, var discoverLabel: String, var forYou: String,
    var searchContentCta: String,
    var catalogUnreachable: String, var contentPreparing: String,
    var catalogLoadingMsg: String, var noContentInSource: String,
    // Catalog screen — content type
    var allMovies: String, var allSeries: String, var allChannels: String,
    var allGenres: String,
    var checkSource: String, var goLiveTv: String,
    // Catalog screen — loading
    var liveCategories: String, var loadingChannels: String,
    var loadingMovies: String, var loadingSeries: String,
    // Catalog screen — misc
    var noGenreInfo: String, var backToMovies: String, var backToSeries: String,
    var restart: String,
    // Download button
    var downloadAction: String, var downloadedLabel: String,
    var downloadFailedFmt: String,
    var folderFmt: String,
    // Item detail
    var directorLabel: String,
    var castLabel: String,
    var peopleLabel: String,
    var actorLabel: String,
    var directorWord: String,
    var genreEmptyMovies: String,
    var genreEmptySeries: String,
    var personDirectedFmt: String,
    var personFilmographyFmt: String,
    var personNoResults: String,
    // Series episode browser
    var pickSeriesHint: String,
    var episodeNumberFmt: String,
    var episodeWord: String,
    var watched: String,
    var resumeEpisodePromptFmt: String,
    var resumeBadge: String,
    // Search screen
    var searchScreenTitle: String,
    var searchScreenSub: String,
    var filterAll: String,
    var filterLive: String,
    var sortRelevance: String,
)
