/*
 * Holds the interface text for one language as string properties covering the player overlay and
 * its errors, track and subtitle menus, favorites, history, downloads and the assistant panel. The
 * class only stores values: no property has an initializer, so each must be assigned before it is
 * first read.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * The language is a read-only constructor property fixed for the object's life, while every text
 * property has a public setter, so text can be replaced later without changing language.
 */
class AppStrings(val language: Language) {
    /**
     * Reading this or any other property here before assignment throws
     * UninitializedPropertyAccessException rather than yielding null or an empty string, because
     * lateinit non-null Strings have no default.
     */
    lateinit var hudPlaying: String
    lateinit var hudMuted: String
    lateinit var hudVolumeFmt: String
    lateinit var hudIntroSkippedFmt: String
    lateinit var playerFailedMsg: String
    lateinit var playerAutoRetryNote: String
    lateinit var playerNextStarting: String
    lateinit var playerEnded: String
    lateinit var playerConnecting: String
    lateinit var playerStartFailedFmt: String
    lateinit var playerInitFailed: String
    lateinit var vlcDiag: String
    lateinit var vlcDiagTitle: String
    lateinit var liveBroadcast: String
    lateinit var videoLabel: String
    lateinit var audioTrackHeader: String
    lateinit var noAudioTracks: String
    lateinit var noEmbeddedSubs: String
    lateinit var subtitleNFmt: String
    lateinit var audioNFmt: String
    lateinit var audioSyncLabel: String
    lateinit var subDelayLabel: String
    lateinit var subtitleSyncLabel: String
    lateinit var subtitleAppearanceLabel: String
    lateinit var channelSearchPlaceholder: String
    lateinit var resetLabel: String
    lateinit var subColorLabel: String
    lateinit var subSizeLabel: String
    lateinit var loadSubFile: String
    lateinit var searchSubsOnline: String
    lateinit var subsOnlineEmpty: String
    lateinit var subAppearanceNote: String
    lateinit var favoriteReadFailed: String
    lateinit var favoriteSaveFailed: String
    lateinit var historySaveFailed: String
    lateinit var ongoingDownloads: String
    lateinit var pastDownloads: String
    lateinit var completedSizeFmt: String
    lateinit var cancelledLabel: String
    lateinit var downloadedFilesFmt: String
    lateinit var deleteConfirmFmt: String
    lateinit var clearDlHistoryQ: String
    lateinit var clearDlHistoryNote: String
    lateinit var dismissLabel: String
    lateinit var noDownloadsHint: String
    lateinit var deleteLabel: String
    lateinit var removeLabel: String
    lateinit var openSeries: String
    lateinit var historyEmpty: String
    lateinit var favoritesEmpty: String
    lateinit var clearHistoryTitle: String
    lateinit var clearHistoryText: String
    lateinit var clearAction: String
    lateinit var historyRemoveTitle: String
    lateinit var historyRemoveFmt: String
    lateinit var aiAssistant: String
    lateinit var aiHint: String
    lateinit var aiSuggestTonight: String
    lateinit var aiSuggestComedy: String
    lateinit var aiSignInRequired: String
    lateinit var aiQuotaExhausted: String
    /**
     * Code inside this class can check whether an entry has been set yet with
     * ::aiRateLimited.isInitialized, for example, before reading it.
     */
    lateinit var aiRateLimited: String

}
