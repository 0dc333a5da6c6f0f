/*
 * Turns an account error code into the text the account screen shows; no code means no text.
 */
package com.obdadex.iptvstream.desktop

import com.obdadex.iptvstream.desktop.util.AppStrings

internal fun authErrorText(strings: AppStrings, err: String?): String = when (err) {
    null -> ""
    "username_taken" -> strings.authErrUsernameTaken
    "invalid_input" -> strings.authErrInvalidInput
    "network" -> strings.authErrNetwork
    "rate_limited" -> strings.authErrRateLimited
    "server_error" -> strings.authErrServer
    "protocol_error" -> strings.authErrProtocol
    else -> strings.authFailed
}
