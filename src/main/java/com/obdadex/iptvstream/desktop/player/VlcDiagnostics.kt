/*
 * Builds a plain-text VLC diagnostics report and answers simpler lookups from the same per-OS list
 * of candidate directories. runDiagnostics, findBestVlcPath and getVlcStatusSummary each call
 * searchVlcPaths afresh, so every call checks the filesystem again. That map keeps the order of
 * the candidate list, and "first found" always means the earliest existing entry in that list. The
 * report sections come in a fixed order, and the recommendations section reuses the same map as
 * the listing.
 */
package com.obdadex.iptvstream.desktop.player

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Comprehensive VLC installation diagnostics.
 * Provides detailed information about VLC installation status and troubleshooting.
 */
object VlcDiagnostics {
    
    /**
     * Runs comprehensive VLC diagnostics and returns a detailed report.
     */
    fun runDiagnostics(): String {
        val report = StringBuilder()
        
        report.appendLine("=== VLC Diagnostics Report ===")
        // A new SimpleDateFormat is made on each call, so nothing is shared between threads; it
        // formats in the JVM's default time zone.
        report.appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}")
        report.appendLine()
        
        // System Information
        report.appendLine("System Information:")
        report.appendLine("  OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
        report.appendLine("  Architecture: ${System.getProperty("os.arch")}")
        report.appendLine("  Java Version: ${System.getProperty("java.version")}")
        report.appendLine("  Java Home: ${System.getProperty("java.home")}")
        report.appendLine()
        
        // VLC Installation Search
        report.appendLine("VLC Library Search:")
        // Maps each candidate directory to whether it exists, in search-list order, and is used by
        // the listing, library and recommendation sections.
        val vlcPaths = searchVlcPaths()
        
        // On a recognised OS every candidate is listed with ✅ or ❌, so this branch is taken only
        // when os.name matched none of win, linux or mac.
        if (vlcPaths.isEmpty()) {
            report.appendLine("  ❌ No VLC installations found")
        } else {
            vlcPaths.forEach { (path, exists) ->
                val status = if (exists) "✅ Found" else "❌ Not found"
                report.appendLine("  $status: $path")
            }
        }
        report.appendLine()
        
        // Check for common VLC libraries
        report.appendLine("Library Files Check:")
        val commonLibraryNames = listOf(
            "libvlc.dll", "libvlccore.dll",
            "libvlc.so", "libvlccore.so",
            "libvlc.dylib", "libvlccore.dylib"
        )
        
        // Only candidates marked as existing are opened. All six library names are checked on
        // every OS, so on Windows the .so and .dylib lines always show ❌.
        vlcPaths.filter { it.value }.forEach { (path, _) ->
            val dir = File(path)
            if (dir.exists()) {
                report.appendLine("  Checking $path:")
                commonLibraryNames.forEach { libName ->
                    val libFile = File(dir, libName)
                    val status = if (libFile.exists()) "✅" else "❌"
                    report.appendLine("    $status $libName")
                }
            }
        }
        report.appendLine()
        
        // Environment Variables
        report.appendLine("Environment Variables:")
        val envVars = listOf("VLC_PLUGIN_PATH", "VLC_PATH", "LIBVLC_PATH", "PATH", "LD_LIBRARY_PATH")
        // Variables that are not set are left out entirely rather than shown as empty; set values,
        // including the whole PATH, are printed verbatim.
        envVars.forEach { varName ->
            val value = System.getenv(varName)
            if (value != null) {
                report.appendLine("  $varName: $value")
            }
        }
        report.appendLine()
        
        // JVM System Properties
        report.appendLine("JVM Properties:")
        // Absent properties print "Not set" through the elvis fallback rather than the text
        // "null".
        report.appendLine("  vlcj.library.path: ${System.getProperty("vlcj.library.path") ?: "Not set"}")
        report.appendLine("  jna.library.path: ${System.getProperty("jna.library.path") ?: "Not set"}")
        report.appendLine("  java.library.path: ${System.getProperty("java.library.path") ?: "Not set"}")
        report.appendLine()
        
        // Recommendations
        report.appendLine("Recommendations:")
        if (vlcPaths.values.none { it }) {
            report.appendLine("  ⚠️ VLC is not installed on this system.")
            report.appendLine("  Please install VLC Media Player from: https://www.videolan.org/vlc/")
        } else {
            // Because the map keeps insertion order, first() is the earliest existing candidate;
            // on Windows with only the (x86) directory present, that directory is recommended.
            val foundPaths = vlcPaths.filter { it.value }
            if (foundPaths.isNotEmpty()) {
                report.appendLine("  ✅ VLC installation found at: ${foundPaths.keys.first()}")
                report.appendLine("  To use this VLC, add JVM argument:")
                report.appendLine("  -Dvlcj.library.path=\"${foundPaths.keys.first()}\"")
            } else {
                report.appendLine("  ⚠️ VLC installation directories exist but library files are missing.")
                report.appendLine("  Please reinstall VLC Media Player.")
            }
        }
        
        return report.toString()
    }
    
    /**
     * Searches for VLC installations in common locations.
     */
    private fun searchVlcPaths(): Map<String, Boolean> {
        val paths = mutableMapOf<String, Boolean>()
        // The match works on substrings of the lowercased name, so "Windows 11" becomes "windows
        // 11" and selects the win list, since "win" is tested before linux and mac.
        val os = System.getProperty("os.name").lowercase()
        
        val searchPaths = when {
            os.contains("win") -> listOf(
                "C:\\Program Files\\VideoLAN\\VLC",
                "C:\\Program Files (x86)\\VideoLAN\\VLC",
                "C:\\Program Files\\VideoLAN\\VLC\\lib",
                "C:\\Program Files (x86)\\VideoLAN\\VLC\\lib"
            )
            // On Linux libvlc lives in the library directories; the vlc/ folders beside it only hold
            // plugins.
            os.contains("linux") -> listOf(
                "/usr/lib/x86_64-linux-gnu",
                "/usr/lib/aarch64-linux-gnu",
                "/usr/lib/i386-linux-gnu",
                "/usr/lib64",
                "/usr/lib",
                "/usr/local/lib",
                "/opt/vlc/lib"
            )
            os.contains("mac") -> listOf(
                "/Applications/VLC.app/Contents/MacOS/lib",
                "/usr/local/lib/vlc",
                "/opt/homebrew/lib/vlc"
            )
            else -> emptyList()
        }
        
        // File.exists() only says the path is there, as a file or a directory; no library inside
        // it is checked at this step.
        // Linux library directories exist without VLC, so there the library itself is looked for.
        searchPaths.forEach { path ->
            paths[path] = if (os.contains("linux")) File(path, "libvlc.so.5").exists() || File(path, "libvlc.so").exists()
            else File(path).exists()
        }
        
        return paths
    }
    
    /**
     * Returns the first VLC installation path found on the system, or null.
     */
    fun findBestVlcPath(): String? {
        val vlcPaths = searchVlcPaths()
        // Returns null when no candidate exists or when the OS matched no list, which leaves an
        // empty map.
        return vlcPaths.filter { it.value }.keys.firstOrNull()
    }
    
    /**
     * Returns a short summary of the VLC installation status.
     */
    fun getVlcStatusSummary(): String {
        val vlcPaths = searchVlcPaths()
        // Counts the candidates that exist; for example, two existing Linux directories give 2,
        // and the summary names the one listed first.
        val foundCount = vlcPaths.values.count { it }
        
        return when {
            foundCount == 0 -> "VLC not found - installation required"
            foundCount > 0 -> {
                val firstPath = vlcPaths.filter { it.value }.keys.first()
                "VLC found at $firstPath"
            }
            else -> "VLC directories exist but libraries missing"
        }
    }

    /**
     * Writes the text followed by a literal "\n" whatever the platform line separator, so the
     * report always uses Unix line endings.
     */
    private fun StringBuilder.appendLine(text: String) {
        this.append(text).append("\n")
    }
}
