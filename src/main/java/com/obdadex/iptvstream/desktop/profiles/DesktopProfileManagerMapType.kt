/*
 * Holds the reflected Gson TypeToken type for Map<String, Any>.
 */
package com.obdadex.iptvstream.desktop.profiles

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal val mapType: Type = object : TypeToken<Map<String, Any>>() {}.type
