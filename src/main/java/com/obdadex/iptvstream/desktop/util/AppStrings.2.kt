/*
 * Binds one Language, fixed at construction, to a large set of private String slots, one per piece
 * of text. The language is a public val, so callers can read which language an instance is for but
 * cannot change it; another language needs another AppStrings. Every slot is a private lateinit
 * var, so only code inside this class can read or write it, and each starts with no value at all
 * rather than an empty default. Reading any slot before it has been assigned throws
 * UninitializedPropertyAccessException, so each slot must be assigned before its first read.
 */
package com.obdadex.iptvstream.desktop.util

/**
 * The suppression covers the whole class, including any member added later, so deprecation
 * warnings and the detekt TooManyFunctions and LargeClass findings raised inside it are not
 * reported. The class is a plain class, not a data class, so equals compares identity: two
 * instances built with the same language are still unequal.
 */
@Suppress("DEPRECATION", "TooManyFunctions", "LargeClass")
class AppStrings(
    val language: Language,
) {
    /**
     * lateinit is allowed here only because each slot is a non-null String var; a nullable type or
     * a primitive would not compile with the modifier. Inside the class, ::unmute.isInitialized
     * reports whether a slot has been set without risking the exception.
     */
    private lateinit var unmute: String
    private lateinit var mute: String
    private lateinit var ratiosAuto: String
    private lateinit var ratiosRotation: String
    private lateinit var ratiosZoom: String
    private lateinit var audioTracks: String
    private lateinit var subtitles: String
    private lateinit var channels: String
    private lateinit var epgGuide: String
    private lateinit var restart: String
    private lateinit var close: String
    private lateinit var favoritesTitle: String


    /**
     * Being var rather than val, a slot can be assigned any number of times; each assignment
     * replaces the previous text, and later reads see only the newest value.
     */
    private lateinit var favoriteSaveFailed: String
    private lateinit var historySaveFailed: String


    private lateinit var ongoingDownloads: String
    private lateinit var pastDownloads: String


    /**
     * The blank lines only group related slots for the reader; they have no effect on storage or
     * initialisation, and moving a field between groups changes nothing at runtime.
     */
    private lateinit var completedSizeFmt: String
    private lateinit var cancelledLabel: String
    private lateinit var downloadedFilesFmt: String
    private lateinit var deleteConfirmFmt: String
    private lateinit var clearDlHistoryQ: String
    private lateinit var clearDlHistoryNote: String


    private lateinit var dismissLabel: String
    private lateinit var noDownloadsHint: String


    private lateinit var deleteLabel: String
    private lateinit var removeLabel: String


    private lateinit var openSeries: String
    private lateinit var historyEmpty: String
    private lateinit var favoritesEmpty: String


    private lateinit var clearHistoryTitle: String
    private lateinit var clearHistoryText: String
    private lateinit var clearAction: String


    private lateinit var historyRemoveTitle: String
    private lateinit var historyRemoveFmt: String


    private lateinit var aiAssistant: String
    private lateinit var aiHint: String
    private lateinit var aiSuggestTonight: String
    private lateinit var aiSuggestComedy: String
    private lateinit var aiSignInRequired: String
    private lateinit var aiQuotaExhausted: String
    private lateinit var aiRateLimited: String
    private lateinit var aiUnavailable: String
    private lateinit var aiRemaining: String

    private lateinit var aiPosterDisabled: String
    private lateinit var aiPremiumRequired: String

    private lateinit var aiSend: String


    /**
     * Each Title slot here has a Desc slot beside it, but they are independent fields: assigning
     * atmoAuroraTitle leaves atmoAuroraDesc unset, and reading that second slot still throws until
     * it gets its own assignment.
     */
    private lateinit var atmoAuroraTitle: String
    private lateinit var atmoAuroraDesc: String
    private lateinit var atmoNebulaTitle: String
    private lateinit var atmoNebulaDesc: String
    private lateinit var atmoCyberTitle: String
    private lateinit var atmoCyberDesc: String
    private lateinit var atmoMeshTitle: String
    private lateinit var atmoMeshDesc: String
    private lateinit var atmoGlowTitle: String
    private lateinit var atmoGlowDesc: String
    private lateinit var atmoPatternTitle: String
    private lateinit var atmoPatternDesc: String
    private lateinit var atmoBrandTitle: String
    private lateinit var atmoBrandDesc: String
    private lateinit var atmoPlainTitle: String
    private lateinit var atmoPlainDesc: String
    private lateinit var atmoOceanTitle: String
    private lateinit var atmoOceanDesc: String
    private lateinit var atmoEmberTitle: String
    private lateinit var atmoEmberDesc: String
    private lateinit var atmoPrismTitle: String
    private lateinit var atmoPrismDesc: String
    private lateinit var atmoVoidTitle: String
    private lateinit var atmoVoidDesc: String

    /**
     * Like the slots above, these two get no default from lateinit, so each needs its own explicit
     * assignment before it can be read.
     */
    private lateinit var atmoFallbackTitle: String
    private lateinit var atmoFallbackDesc: String


    private lateinit var profilesTitle: String
    private lateinit var whoIsWatching: String
    private lateinit var addProfile: String
    private lateinit var manageProfiles: String
    private lateinit var editProfile: String
    private lateinit var deleteProfile: String
    private lateinit var deleteProfileConfirm: String
    private lateinit var kidsProfile: String
    private lateinit var profileName: String
    private lateinit var profilePinLabel: String
    private lateinit var profilePinHint: String
    private lateinit var profileWrongPin: String
    private lateinit var profileRemovePin: String
    private lateinit var pinAttemptsWaitFmt: String
    private lateinit var pinCurrentLabel: String


    private lateinit var vsrTitle: String
    private lateinit var vsrDesc: String
    private lateinit var atmoPreviewLabel: String


    private lateinit var chooseAvatar: String
    private lateinit var avatarFromGallery: String
    private lateinit var continueWithoutProfile: String
    private lateinit var switchProfile: String

    private lateinit var listLoadFailed: String
    private lateinit var favoriteRemoveFailed: String
    private lateinit var systemDefault: String
    private lateinit var themeDescDefault: String
    private lateinit var themeDescCrimson: String
    private lateinit var themeDescSilver: String
    private lateinit var playLiveChannel: String
    private lateinit var homeTagline: String
    private lateinit var previous: String
    private lateinit var nextItem: String
    private lateinit var themeDescOcean: String
    private lateinit var themeDescViolet: String
    private lateinit var themeDescIce: String
    private lateinit var themeDescAmoled: String
    private lateinit var themeDescEmerald: String
    private lateinit var themeDescSunset: String
    private lateinit var themeDescCyber: String
    private lateinit var themeDescArctic: String
    private lateinit var themeDescEmber: String
    private lateinit var themeDescObsidianFire: String
    private lateinit var themeDescBloodRuby: String
    private lateinit var themeDescVolcanicGold: String
    private lateinit var themeDescCopperBronze: String
    private lateinit var themeDescInfernoCoral: String
    private lateinit var themeDescSolarFlare: String
    private lateinit var introLiveBadge: String
    private lateinit var introConnecting: String
    private lateinit var introSkip: String
    private lateinit var introAnimTitle: String
    private lateinit var introAnimSub: String
    private lateinit var allCategories: String

    private lateinit var settingsSecAccount: String
    private lateinit var settingsSecLanguage: String
    private lateinit var settingsSecAppearance: String
    private lateinit var settingsSecPlayback: String
    private lateinit var settingsSecSubtitles: String
    private lateinit var settingsSecParental: String
    private lateinit var settingsSecData: String

    private lateinit var subBoldLabel: String
    private lateinit var subPreviewLabel: String
    private lateinit var subPreviewSample: String
    private lateinit var subSizeSmall: String
    private lateinit var subSizeNormal: String
    private lateinit var subSizeLarge: String
    private lateinit var subSizeXl: String
    private lateinit var subSizeHuge: String
    private lateinit var fontStyleLabel: String
    private lateinit var styleNormal: String
    private lateinit var styleBold: String
    private lateinit var styleItalic: String
    private lateinit var styleBoldItalic: String
    private lateinit var edgeLabel: String
    private lateinit var edgeShadow: String
    private lateinit var edgeOutline: String
    private lateinit var edgeNone: String
    private lateinit var subtitleReset: String

    private lateinit var fileDeleteQ: String
    private lateinit var clearList: String
    private lateinit var hideLabel: String
    private lateinit var lastPositionFmt: String
    private lateinit var seriesLabel: String
    private lateinit var movieVideoLabel: String

    private lateinit var errorLabel: String
    private lateinit var refreshLabel: String
    private lateinit var epgChannelCountFmt: String
    private lateinit var playAction: String
    private lateinit var failedPrefix: String
    private lateinit var historyClearRetryFailed: String

    private lateinit var channelWord: String
    private lateinit var notInCatalog: String
    private lateinit var channelsAddedFmt: String
    private lateinit var vlcLibrariesMissing: String

    private lateinit var sourceVerifyFailed: String
    private lateinit var favoritedLabel: String
    private lateinit var addFavoriteLabel: String
    private lateinit var genreMoviesTitleFmt: String
    private lateinit var genreSeriesTitleFmt: String

    private lateinit var minutesAbbr: String
    private lateinit var sourceActive: String
    private lateinit var sourceActivate: String
    private lateinit var sourceEdit: String
    private lateinit var sourceDeleteQ: String
    private lateinit var sourceDeleteMsg: String
    private lateinit var sourceDeleteFailed: String
    private lateinit var sourceEditTitle: String
    private lateinit var sourceUpdated: String
    private lateinit var sourceUpdateFailedFmt: String
    private lateinit var m3uRefreshNote: String
    private lateinit var noSourcesYet: String
    private lateinit var myM3uList: String
    private lateinit var accountCardTitle: String
    private lateinit var accountCardSub: String
    private lateinit var accountNav: String
    private lateinit var googleSignIn: String
    private lateinit var googleSignInSub: String

    /**
     * Every AppStrings instance carries a reference slot for each of these fields from the moment
     * it is constructed, whether or not any of them has been given text yet.
     */
    private lateinit var authErrUsernameTaken: String
    private lateinit var authErrInvalidInput: String
    private lateinit var authErrNetwork: String
    private lateinit var authErrRateLimited: String
    private lateinit var authErrServer: String
    private lateinit var authErrProtocol: String
    private lateinit var orDivider: String
    private lateinit var signIn: String
    private lateinit var createAccount: String
    private lateinit var signOut: String
    private lateinit var signedInFmt: String
    private lateinit var pairTitle: String
    private lateinit var pairSub: String
    private lateinit var pairCodeHint: String
    private lateinit var pairLinkAction: String
    private lateinit var thisDeviceCodeFmt: String
    private lateinit var pairHowTo: String
    private lateinit var devicesTitle: String
    private lateinit var syncSourcesNow: String
    private lateinit var syncDoneFmt: String
    private lateinit var pairSuccess: String
    private lateinit var authFailed: String
    private lateinit var premiumTitle: String
    private lateinit var premiumSub: String
    private lateinit var premiumUnlock: String
    private lateinit var premiumRedeem: String
    private lateinit var premiumInvalid: String
    private lateinit var premiumActive: String
    private lateinit var premiumFreePlan: String
    private lateinit var premiumSubs: String
    private lateinit var premiumRemote: String
    private lateinit var premiumBuyTitle: String
    private lateinit var premiumBuySoon: String
    private lateinit var premiumBuyHint: String
    private lateinit var premiumBuyOpening: String
    private lateinit var premiumSupportTitle: String
    private lateinit var premiumSupportSub: String
    private lateinit var premiumSources: String
    private lateinit var premiumProfiles: String
    private lateinit var deleteAccountLabel: String
    private lateinit var deleteAccountTitle: String
    private lateinit var deleteAccountMsg: String
    private lateinit var deleteAccountFailed: String
    private lateinit var deleteAccountDone: String

    private lateinit var aiCatalogIntro: String

    private lateinit var subscriptionLabel: String
    private lateinit var daysLeftLabel: String
    private lateinit var expiredLabel: String
    private lateinit var unlimitedLabel: String
    private lateinit var trialLabel: String

    private lateinit var updateAvailableTitle: String
    private lateinit var updateAvailableFmt: String
    private lateinit var downloadUpdate: String
    private lateinit var laterUpdate: String

    private lateinit var seriesStartEmptyFmt: String
    private lateinit var seriesResumeProgressFmt: String
    private lateinit var seriesResumeNextFmt: String
    private lateinit var seriesResumeDoneFmt: String
    private lateinit var seriesResumeStartFmt: String

    private lateinit var downloadSpeedFmt: String

    private lateinit var fontOptionSansSerif: String
    private lateinit var fontOptionSerif: String
    private lateinit var fontOptionMonospace: String

    private lateinit var defaultProfileName: String

    private lateinit var otherLabel: String
    private lateinit var okLabel: String
    private lateinit var errorNetworkFailed: String
    private lateinit var m3uHttpErrorFmt: String
    private lateinit var m3uNoChannels: String
    private lateinit var m3uInvalidPlaylist: String
    private lateinit var catalogHttpErrorFmt: String
    private lateinit var catalogNoResponse: String
    private lateinit var catalogInvalidResponse: String

    private lateinit var imageFilesLabel: String

    private lateinit var languageSectionSub: String

    private lateinit var pinSavedMessage: String

    private lateinit var playlistMergeAction: String
    private lateinit var playlistSplitAction: String

    private lateinit var scWindowFullscreen: String
    private lateinit var scAspectCycle: String
    private lateinit var scSpeedCycle: String
    private lateinit var scMuteToggle: String
    private lateinit var scChannelList: String
    private lateinit var catchupBadge: String
    private lateinit var catchupWatch: String
    private lateinit var catchupRestart: String
    private lateinit var remindLabel: String
    private lateinit var remindCancel: String
    private lateinit var remindBeforeFmt: String
    private lateinit var remindPickMinutes: String
    private lateinit var reminderNow: String
    private lateinit var epgProgramSearchPlaceholder: String
    private lateinit var epgNoProgramResults: String
    private lateinit var showInGuide: String
    private lateinit var epgPastBadge: String
    private lateinit var forYouRow: String
    private lateinit var watchLaterLabel: String
    /**
     * A private property with default accessors gets no generated getter or setter, so code in
     * this class reads and writes each slot directly as a field, with a lateinit check on each
     * read.
     */
    private lateinit var watchLaterSub: String
}
