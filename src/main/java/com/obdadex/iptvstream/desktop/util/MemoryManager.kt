/*
 * Samples JVM heap usage through the platform memory MXBean and reacts when usage crosses fixed
 * fractions of the maximum heap. getMemoryInfo supplies every reading. optimizeMemory uses one
 * reading, taken before collecting, to decide which caches to drop: the image cache from 80%, and
 * the network client's cache as well from 90%. startMemoryMonitoring runs a daemon polling loop
 * that calls optimizeMemory on critical readings. The loop is governed by a flag shared with
 * stopMemoryMonitoring.
 */
package com.obdadex.iptvstream.desktop.util

import coil3.PlatformContext
import coil3.SingletonImageLoader

import com.obdadex.iptvstream.desktop.data.remote.DesktopXtreamClient

import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

/**
 * Memory Manager for JVM Desktop
 * 
 * Monitors JVM memory usage, clears caches when needed,
 * and provides memory optimization utilities
 */
object MemoryManager {
    
    private val memoryBean: MemoryMXBean = ManagementFactory.getMemoryMXBean()
    /**
     * Guards the monitor loop; compareAndSet lets only one caller start a thread while the flag is
     * already true.
     */
    private val isMonitoring = AtomicBoolean(false)
    /** Counts the monitor starts, so a loop left over from an earlier start ends. */
    private val monitorGeneration = AtomicInteger()
    
    // Memory thresholds (as a fraction of max heap)
    private const val WARNING_THRESHOLD = 0.8  // 80%
    /**
     * Both thresholds are compared with >=, so a reading of exactly 0.9 is both warning and
     * critical.
     */
    private const val CRITICAL_THRESHOLD = 0.9 // 90%
    
    /**
     * Data class representing memory information
     */
    data class MemoryInfo(
        val totalMemory: Long,
        val usedMemory: Long,
        val maxMemory: Long,
        val usagePercentage: Double,
        val isWarning: Boolean,
        val isCritical: Boolean
    )
    
    /**
     * Get current memory information
     */
    fun getMemoryInfo(): MemoryInfo {
        /**
         * Only heap memory is read; non-heap usage never affects the flags.
         */
        val heapUsage = memoryBean.heapMemoryUsage
        /**
         * This local holds used bytes, while the committed size is what goes into the totalMemory
         * field below.
         */
        val usedMemory = heapUsage.used
        val maxMemory = heapUsage.max
        /**
         * MemoryUsage.max is -1 when undefined, giving 0.0 and no flags; 900 MB used of a 1000 MB
         * max gives 0.9, setting both flags.
         */
        val usagePercentage = if (maxMemory > 0) usedMemory.toDouble() / maxMemory else 0.0
        
        return MemoryInfo(
            totalMemory = heapUsage.committed,
            usedMemory = usedMemory,
            maxMemory = maxMemory,
            usagePercentage = usagePercentage,
            isWarning = usagePercentage >= WARNING_THRESHOLD,
            isCritical = usagePercentage >= CRITICAL_THRESHOLD
        )
    }
    
    /**
     * Force garbage collection
     */
    fun forceGarbageCollection() {
        System.gc()
        System.runFinalization()
    }
    
    /**
     * Clear image cache (Coil)
     */
    fun clearImageCache() {
        try {
            // Any failure getting the loader or clearing is logged and swallowed, so
            // optimizeMemory carries on to later steps.
            val imageLoader = SingletonImageLoader.get(PlatformContext.INSTANCE)
            imageLoader.memoryCache?.clear()
            imageLoader.diskCache?.clear()
            AppLogger.i("MemoryManager", "Image cache cleared")
        } catch (e: Exception) {
            AppLogger.e("MemoryManager", "Failed to clear image cache", e)
        }
    }
    
    /**
     * Clear network cache
     */
    fun clearNetworkCache() {
        try {
            DesktopXtreamClient.clearCache()
            AppLogger.i("MemoryManager", "Network cache cleared")
        } catch (e: Exception) {
            AppLogger.e("MemoryManager", "Failed to clear network cache", e)
        }
    }
    
    /**
     * Optimize memory usage
     */
    fun optimizeMemory() {
        AppLogger.i("MemoryManager", "Starting memory optimization")
        
        // Taken before the collection below, so cache decisions reflect usage before garbage
        // collection.
        val memoryInfo = getMemoryInfo()
        AppLogger.w("MemoryManager", "Memory usage: ${memoryInfo.usagePercentage * 100}% (${memoryInfo.usedMemory / (1024 * 1024)}MB / ${memoryInfo.maxMemory / (1024 * 1024)}MB)")
        
        // Force garbage collection
        forceGarbageCollection()
        
        // Clear image cache if memory usage is at warning level
        if (memoryInfo.isWarning) {
            clearImageCache()
        }
        
        if (memoryInfo.isCritical) {
            clearNetworkCache()
            forceGarbageCollection() // Run GC again after clearing caches
        }
        
        // Only logged, never acted on.
        val finalMemoryInfo = getMemoryInfo()
        AppLogger.i("MemoryManager", "Memory optimization complete. Final usage: ${finalMemoryInfo.usagePercentage * 100}%")
    }
    
    /**
     * Start memory monitoring in background
     */
    fun startMemoryMonitoring(intervalMs: Long = 30000) { // Default 30 seconds
        if (isMonitoring.compareAndSet(false, true)) {
            val generation = monitorGeneration.incrementAndGet()
            // Daemon, so this thread does not keep the JVM alive on exit.
            thread(isDaemon = true, name = "MemoryMonitor-Thread") {
                while (isMonitoring.get() && generation == monitorGeneration.get()) {
                    try {
                        val memoryInfo = getMemoryInfo()
                        
                        if (memoryInfo.isCritical) {
                            AppLogger.w("MemoryManager", "CRITICAL: Memory usage at ${memoryInfo.usagePercentage * 100}%")
                            optimizeMemory()
                        } else if (memoryInfo.isWarning) {
                            AppLogger.w("MemoryManager", "WARNING: Memory usage at ${memoryInfo.usagePercentage * 100}%")
                        }
                        
                        // The sleep sits inside the try, so an exception from reading or
                        // optimizing skips it and the loop retries at once; an interrupted sleep
                        // is also caught, and the loop continues while the flag stays true.
                        Thread.sleep(intervalMs)
                    } catch (e: Exception) {
                        AppLogger.e("MemoryManager", "Memory monitoring error", e)
                    }
                }
            }
        }
    }
    
    /**
     * Stop memory monitoring
     */
    fun stopMemoryMonitoring() {
        // The running loop only sees this at its next check, after finishing any current sleep.
        isMonitoring.set(false)
    }
    
    /**
     * Get memory usage string for display
     */
    fun getMemoryUsageString(): String {
        val info = getMemoryInfo()
        // MB values use integer division and truncate; a usage of 0.456 shows as 45.6%.
        return String.format(
            "%.1f%% (%dMB / %dMB)",
            info.usagePercentage * 100,
            info.usedMemory / (1024 * 1024),
            info.maxMemory / (1024 * 1024)
        )
    }
}
