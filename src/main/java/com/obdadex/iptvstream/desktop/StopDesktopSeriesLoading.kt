/*
 * Clears only the loading flag and leaves categories and the series list untouched.
 */
package com.obdadex.iptvstream.desktop

import androidx.compose.runtime.MutableState

fun stopDesktopSeriesLoading(isLoading: MutableState<Boolean>) {
    isLoading.value = false
}
