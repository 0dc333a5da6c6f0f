package com.obdadex.iptvstream.desktop.data.db

import com.google.gson.reflect.TypeToken

// Gson type token for a list of catalog item maps.
private class DesktopDatabaseCatalogListType : TypeToken<List<Map<String, Any?>>>()
