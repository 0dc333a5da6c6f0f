/*
 * Holds the desktop app's display text in one object: a language code fixed at construction, plus
 * many mutable String properties grouped by screen area. Callers read a property by name to get
 * the text for a label. Because every property is a var, any holder of the instance can replace a
 * single value later.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * languageCode is a read-only val, so an instance stays tied to one code. A different code needs a
 * new instance. No property is nullable, so a read always yields a String.
 */
class AppStrings(val languageCode: String) {

    // Navigation & General
    var appName: String
    var home: String
    var liveTv: String
    var multiview: String
    var multiviewSub: String
    var multiviewPick: String
    var multiviewAdd: String
    var multiviewAudio: String
    var multiviewPopout: String
    var multiviewFullscreen: String
    var multiviewConnWarnFmt: String
    var multiviewCellLocked: String
    var myLists: String
    var newList: String
    var channelListName: String
    var customListEmpty: String
    var movies: String
    var series: String
    var epg: String
    var favorites: String
    var history: String
    var watchHistory: String
    var settings: String
    var search: String
    var language: String
    var category: String
    /**
     * Singular and plural forms are separate properties, so callers choose the one that matches
     * their count.
     */
    var seasons: String
    var season: String
    var episodes: String
    var searchPlaceholder: String
    var recentMovies: String
    var popularSeries: String
    var searchEverything: String
    var movieDetails: String
    var seriesDetails: String
    var synopsis: String
    var playMovie: String
    var fetchingEpisodes: String

    // Empty States
    var noChannelsFound: String
    var noChannelsSub: String
    var noMoviesFound: String
    var noMoviesSub: String
    var noSeriesFound: String
    var noSeriesSub: String
    var noEpisodesFound: String
    var noEpisodesSub: String
    var noFavoriteChannels: String
    var noFavoriteMovies: String
    var noFavoriteSeries: String
    var noWatchHistory: String
    var noResultsFound: String

    // Player & Playback
    var playbackError: String
    var playbackErrorSub: String
    var retry: String
    var back: String
    var noSubtitlesAvailable: String
    var subtitlesDisabled: String
    var playerSettings: String
    var playbackSpeed: String
    var videoQuality: String
    var audioAndSubtitles: String

    // Discovery / Movies Rows
    var continueWatching: String
    var popularMovies: String
    var trendingSeries: String
    var netflixOriginals: String
    var editorsChoice: String
    var noOverviewAvailable: String
    
    // Layout specific
    var favoriteChannels: String
    var liveChannels: String

}
