package com.obdadex.iptvstream.desktop.data.db

/**
 * Every method opens what getConnection returns inside use, so the connection and statement are
 * closed when the method returns or throws, and each method returns executeUpdate's count of
 * changed rows.
 */
class DesktopDatabase(private val dbPath: String = "iptv-stream.db") {
    
    /**
     * Delete a profile by ID.
     */
    fun deleteProfile(id: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("DELETE FROM profiles WHERE id = ?").use { stmt ->
                stmt.setString(1, id)
                // A result of 0 means no profile had this id; rows in watch_history, favorites and
                // channel_lists that point at it are not touched here.
                stmt.executeUpdate()
            }
        }
    }
    
    // ============ Profile Extension Operations ============
    
    /**
     * Update profile settings.
     */
    fun updateProfileSettings(id: String, settings: String, at: Long): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE profiles SET settings = ?, at = ? WHERE id = ?").use { stmt ->
                stmt.setString(1, settings)
                stmt.setLong(2, at)
                stmt.setString(3, id)
                // Both settings and at are overwritten together; indexes follow placeholder order,
                // so the id is parameter 3.
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign watch history from one profile to another.
     */
    fun reassignHistory(fromProfile: String, toProfile: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE watch_history SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                // Moves every matching row in one statement; nothing checks that toProfile exists,
                // and equal ids change nothing but still report the matched count.
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign favorites from one profile to another.
     */
    fun reassignFavorites(fromProfile: String, toProfile: String): Int {
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE favorites SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                stmt.executeUpdate()
            }
        }
    }
    
    /**
     * Reassign custom lists from one profile to another.
     */
    fun reassignCustomLists(fromProfile: String, toProfile: String): Int {
        // Same pattern as the other reassign methods, applied to channel_lists.
        return getConnection().use { conn ->
            conn.prepareStatement("UPDATE channel_lists SET profile_id = ? WHERE profile_id = ?").use { stmt ->
                stmt.setString(1, toProfile)
                stmt.setString(2, fromProfile)
                stmt.executeUpdate()
            }
        }
    }
    
    // ============ Watch History Cleanup ============
    
    /**
     * Delete history entries older than 30 days.
     */
    fun cleanupOldHistory(): Int {
        // 30L keeps the math in Long: 30*24*60*60*1000 is 2,592,000,000, which would overflow Int,
        // whose maximum is 2,147,483,647.
        val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
        return getConnection().use { conn ->
            conn.prepareStatement("DELETE FROM watch_history WHERE timestamp < ?").use { stmt ->
                stmt.setLong(1, thirtyDaysAgo)
                // The comparison is strict, so a row stamped exactly at the cutoff is kept;
                // timestamps are compared as epoch milliseconds.
                stmt.executeUpdate()
            }
        }
    }
}
