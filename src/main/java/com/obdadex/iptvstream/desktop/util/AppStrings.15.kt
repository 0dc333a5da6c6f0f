/*
 * Holds user-facing text as public mutable String properties, grouped by feature: account and
 * subscription, app updates, series resume, fonts, errors, shortcuts, catch-up, reminders and the
 * programme guide. The class has no methods or logic, so every value comes from assignment by
 * other code, and any holder of an instance can change any value at any time.
 */
package com.obdadex.iptvstream.desktop.util

// Localized text properties, each holding one user-facing string.
class AppStrings {
    /**
     * Each property starts as an empty string, so an instance can be created and read before any
     * text has been assigned.
     */
    var premiumProfiles: String = ""
    var deleteAccountLabel: String = ""
    var deleteAccountTitle: String = ""
    var deleteAccountMsg: String = ""
    var deleteAccountFailed: String = ""
    var deleteAccountDone: String = ""
    var aiCatalogIntro: String = ""
    var subscriptionLabel: String = ""
    var daysLeftLabel: String = ""
    var expiredLabel: String = ""
    var unlimitedLabel: String = ""
    var trialLabel: String = ""

    // App update
    var updateAvailableTitle: String = ""
    var updateAvailableFmt: String = ""
    var downloadUpdate: String = ""
    var laterUpdate: String = ""

    // Series resume
    var seriesStartEmptyFmt: String = ""
    var seriesResumeProgressFmt: String = ""
    var seriesResumeNextFmt: String = ""
    var seriesResumeDoneFmt: String = ""
    var seriesResumeStartFmt: String = ""

    // Download (UI)
    var downloadSpeedFmt: String = ""

    // Fonts
    var fontOptionSansSerif: String = ""
    var fontOptionSerif: String = ""
    var fontOptionMonospace: String = ""

    var defaultProfileName: String = ""
    var otherLabel: String = ""
    var okLabel: String = ""

    /**
     * These error texts share one flat namespace with the labels. Related playlist and catalog
     * messages are told apart only by their name prefixes.
     */
    var errorNetworkFailed: String = ""
    var m3uHttpErrorFmt: String = ""
    var m3uNoChannels: String = ""
    var m3uInvalidPlaylist: String = ""
    var catalogHttpErrorFmt: String = ""
    var catalogNoResponse: String = ""
    var catalogInvalidResponse: String = ""

    var imageFilesLabel: String = ""

    var languageSectionSub: String = ""
    var pinSavedMessage: String = ""

    var playlistMergeAction: String = ""
    var playlistSplitAction: String = ""

    var scWindowFullscreen: String = ""
    var scAspectCycle: String = ""
    var scSpeedCycle: String = ""
    var scMuteToggle: String = ""
    var scChannelList: String = ""

    // TV catch-up
    var catchupBadge: String = ""
    var catchupWatch: String = ""
    var catchupRestart: String = ""

    // Program reminders
    var remindLabel: String = ""
    var remindCancel: String = ""
    var remindBeforeFmt: String = ""
    var remindPickMinutes: String = ""
    var reminderNow: String = ""

    // EPG search/jump
    var epgProgramSearchPlaceholder: String = ""
    var epgNoProgramResults: String = ""
    var showInGuide: String = ""
    var epgPastBadge: String = ""

    /**
     * This group sits under the catch-up/reminder/EPG headings but has no heading of its own.
     */
    var forYouRow: String = ""
    var watchLaterLabel: String = ""
    var watchLaterSub: String = ""
}
