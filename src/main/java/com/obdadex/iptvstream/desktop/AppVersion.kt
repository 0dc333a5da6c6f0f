/*
 * Holds the application's version string as a compile-time constant.
 */
package com.obdadex.iptvstream.desktop

const val APP_VERSION = "1.0.48"
