/*
 * Tries to make the libvlc native libraries loadable through vlcj's NativeDiscovery, using a fixed
 * chain of strategies that stops at the first success. Before trying anything, the full
 * VlcDiagnostics report is logged at debug level. Each strategy after the standard one registers a
 * directory with JNA's NativeLibrary search path for the libvlc name and then runs discovery
 * again. Those search paths are process-wide and are never removed, so a directory added by one
 * failed attempt stays visible to the later ones. getInstallationInstructions builds an
 * OS-specific message in Turkish and includes the current status summary.
 */
package com.obdadex.iptvstream.desktop.player

import com.sun.jna.NativeLibrary
import com.obdadex.iptvstream.desktop.util.AppLogger
import java.io.File
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Holds no state of its own; the only lasting effect of its methods is the search paths they add
 * to JNA.
 */
object VlcInitializer {
    
    /**
     * Discovers VLC libraries with enhanced detection strategies.
     * Returns true if VLC libraries are successfully discovered.
     */
    fun discoverVlcLibraries(): Boolean {
        AppLogger.i("VlcInitializer", "Starting VLC library discovery...")
        
        // Log diagnostics
        val diagnostics = VlcDiagnostics.runDiagnostics()
        AppLogger.d("VlcInitializer", diagnostics)
        
        // Strategy 1: Try standard NativeDiscovery
        if (tryStandardDiscovery()) {
            AppLogger.i("VlcInitializer", "VLC libraries discovered via standard discovery")
            return true
        }
        
        // Strategy 2: Try system property discovery
        if (trySystemPropertyDiscovery()) {
            AppLogger.i("VlcInitializer", "VLC libraries discovered via system property")
            return true
        }
        
        // Strategy 3: Use best found VLC path
        val bestVlcPath = VlcDiagnostics.findBestVlcPath()
        // The && short-circuits, so tryPathDiscovery never gets a null path; it is skipped when
        // VlcDiagnostics found no existing candidate.
        if (bestVlcPath != null && tryPathDiscovery(bestVlcPath)) {
            AppLogger.i("VlcInitializer", "VLC libraries discovered via auto-detected path: $bestVlcPath")
            return true
        }
        
        // Strategy 4: Try common installation paths
        if (tryCommonPathsDiscovery()) {
            AppLogger.i("VlcInitializer", "VLC libraries discovered via common paths")
            return true
        }
        
        // Strategy 5: Try environment variables
        if (tryEnvironmentVariableDiscovery()) {
            AppLogger.i("VlcInitializer", "VLC libraries discovered via environment variables")
            return true
        }
        
        AppLogger.e("VlcInitializer", "Failed to discover VLC libraries using all strategies")
        // Getting the summary runs the candidate-directory scan once more, after the scan already
        // made for the diagnostics report.
        AppLogger.e("VlcInitializer", "VLC Status: ${VlcDiagnostics.getVlcStatusSummary()}")
        return false
    }
    
    private fun tryStandardDiscovery(): Boolean {
        return try {
            // discover() reports success as a Boolean; any exception is turned into false and
            // logged at debug level, so the chain carries on.
            NativeDiscovery().discover()
        } catch (e: Exception) {
            AppLogger.d("VlcInitializer", "Standard discovery failed: ${e.message}")
            false
        }
    }
    
    private fun trySystemPropertyDiscovery(): Boolean {
        val vlcPath = System.getProperty("vlcj.library.path")
        // A null or blank property returns false before JNA is touched, so nothing is added to the
        // search path.
        if (vlcPath.isNullOrBlank()) return false
        
        return try {
            // Registers the directory for the platform-specific libvlc library name, then reruns
            // discovery so it can load from that directory.
            NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), vlcPath)
            NativeDiscovery().discover()
        } catch (e: Exception) {
            AppLogger.d("VlcInitializer", "System property discovery failed: ${e.message}")
            false
        }
    }
    
    private fun tryPathDiscovery(path: String): Boolean {
        // Rejects the path when it is missing, is not a directory, or is empty, before anything is
        // registered with JNA.
        if (!isValidVlcPath(path)) return false
        
        return try {
            NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), path)
            NativeDiscovery().discover()
        } catch (e: Exception) {
            AppLogger.d("VlcInitializer", "Path discovery failed for $path: ${e.message}")
            false
        }
    }
    
    private fun tryCommonPathsDiscovery(): Boolean {
        val commonPaths = listOf(
            // Windows paths
            """C:\Program Files\VideoLAN\VLC""",
            """C:\Program Files (x86)\VideoLAN\VLC""",
            // Linux paths: the library directories that hold libvlc (vlc/ below them only holds
            // plugins)
            "/usr/lib/x86_64-linux-gnu",
            "/usr/lib/aarch64-linux-gnu",
            "/usr/local/lib",
            // macOS paths
            "/Applications/VLC.app/Contents/MacOS/lib",
            "/usr/local/lib/vlc"
        )
        
        // Each directory that passes isValidVlcPath is tried in turn until discovery succeeds.
        // Windows-style paths simply fail the existence check on other systems.
        for (path in commonPaths) {
            if (isValidVlcPath(path)) {
                if (try {
                    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), path)
                    NativeDiscovery().discover()
                } catch (e: Exception) {
                    AppLogger.d("VlcInitializer", "Failed to use path $path: ${e.message}")
                    false
                }) return true
            }
        }
        return false
    }
    
    private fun tryEnvironmentVariableDiscovery(): Boolean {
        // The variables are checked in this order, and each one that is set, non-blank and points
        // at a valid directory is tried until discovery succeeds, as in the common-paths loop.
        val envVars = listOf("VLC_PLUGIN_PATH", "VLC_PATH", "LIBVLC_PATH")
        
        for (envVar in envVars) {
            val path = System.getenv(envVar)
            if (!path.isNullOrBlank() && isValidVlcPath(path)) {
                if (try {
                    NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), path)
                    NativeDiscovery().discover()
                } catch (e: Exception) {
                    AppLogger.d("VlcInitializer", "Failed to use env var $envVar: ${e.message}")
                    false
                }) return true
            }
        }
        return false
    }
    
    private fun isValidVlcPath(path: String): Boolean {
        val dir = File(path)
        // A directory counts as valid when it exists and has at least one entry; listFiles()
        // returning null on an I/O error also gives false.
        if (!dir.exists() || !dir.isDirectory) return false
        
        // Any non-empty directory is accepted
        return dir.listFiles()?.isNotEmpty() == true
    }
    
    /**
     * Returns user-friendly installation instructions.
     */
    fun getInstallationInstructions(): String {
        val os = System.getProperty("os.name").lowercase()
        val vlcStatus = VlcDiagnostics.getVlcStatusSummary()
        
        // The same substring tests as the diagnostics OS match pick the branch; trimIndent strips
        // the shared leading indentation of the raw string, and $vlcStatus is filled in when the
        // message is built.
        return when {
            os.contains("win") -> """
                VLC Media Player bulunamadı. $vlcStatus
                
                Çözüm adımları:
                1. VLC Media Player'ı https://www.videolan.org/vlc/ adresinden indirin
                2. Kurulumu varsayılan ayarlarla tamamlayın
                3. Uygulamayı yeniden başlatın
                
                Manuel yapılandırma:
                - JVM bağımsız değişkenine ekleyin: -Dvlcj.library.path="C:\Program Files\VideoLAN\VLC"
                - Veya VLC'yi farklı bir yere kurduysanız, o yolu belirtin
            """.trimIndent()
            os.contains("linux") -> """
                VLC kütüphaneleri bulunamadı. $vlcStatus
                
                Çözüm adımları:
                1. VLC'yi paket yöneticisi ile kurun:
                   sudo apt-get install vlc libvlc-dev
                2. Uygulamayı yeniden başlatın
                
                Manuel yapılandırma:
                - JVM bağımsız değişkenine ekleyin: -Dvlcj.library.path="/usr/lib/vlc"
            """.trimIndent()
            os.contains("mac") -> """
                VLC kütüphaneleri bulunamadı. $vlcStatus
                
                Çözüm adımları:
                1. VLC'yi Homebrew ile kurun:
                   brew install vlc
                2. Uygulamayı yeniden başlatın
                
                Manuel yapılandırma:
                - JVM bağımsız değişkenine ekleyin: -Dvlcj.library.path="/Applications/VLC.app/Contents/MacOS/lib"
            """.trimIndent()
            else -> "VLC kütüphaneleri bulunamadı. $vlcStatus Lütfen VLC Media Player'ı kurun ve uygulamayı yeniden başlatın."
        }
    }
}
