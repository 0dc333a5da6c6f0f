/*
 * Hashes and checks profile and parental PINs. New PINs are stored as a v2 verifier: a random
 * 8-byte hex salt and the SHA-256 hex digest of salt, colon and PIN, joined by dollar signs.
 * Checks prefer a v2 verifier and fall back to comparing a legacy plaintext value. For profiles,
 * the PIN comes from a settings map, where pinHash takes precedence over pin.
 */
package com.obdadex.iptvstream.desktop.profiles

import java.security.MessageDigest
import java.security.SecureRandom

/** Salted profile PIN hashing: "v2\$<salt-hex>\$<sha256-hex(salt:pin)>". */
object DesktopPins {
    private val saltRandom = SecureRandom()

    fun hashPin(pin: String, salt: String = genSalt()): String =
        "v2\$$salt\$${sha256Hex("$salt:$pin")}"

    fun pinHashMatches(pin: String, stored: String): Boolean {
        if (!stored.startsWith("v2\$")) return false
        // Searching from index 3 skips the "v2$" prefix, so for "v2$ab$cd" the separator is at 5,
        // the salt is "ab" and the expected digest is "cd".
        val sep = stored.indexOf('$', 3)
        if (sep < 0) return false
        val salt = stored.substring(3, sep)
        val want = stored.substring(sep + 1)
        if (salt.isEmpty() || want.isEmpty()) return false
        return sha256Hex("$salt:$pin") == want
    }

    fun isV2Verifier(stored: String): Boolean {
        if (!stored.startsWith("v2\$")) return false
        val sep = stored.indexOf('$', 3)
        // sep > 3 demands a non-empty salt and sep + 1 < length demands a non-empty digest,
        // matching the rejects in pinHashMatches.
        return sep > 3 && sep + 1 < stored.length
    }

    fun verifyProfilePin(input: String?, settings: Map<String, Any?>): Boolean {
        val v = input ?: ""
        val hash = settings["pinHash"]?.toString()
        // A non-empty pinHash wins, and the plain pin key is consulted only when no hash is
        // stored; a null input compares as the empty string.
        if (!hash.isNullOrEmpty()) return pinHashMatches(v, hash)
        val plain = settings["pin"] ?: return false
        return v == plain.toString()
    }

    fun hasProfilePin(settings: Map<String, Any?>): Boolean {
        val hash = settings["pinHash"]?.toString()
        if (!hash.isNullOrEmpty()) return true
        val plain = settings["pin"] ?: return false
        return plain.toString().isNotEmpty()
    }

    fun verifyParentalPin(input: String?, stored: String?): Boolean {
        val s = stored ?: ""
        if (s.isEmpty()) return false
        return if (s.startsWith("v2\$")) pinHashMatches(input ?: "", s) else input != null && input == s
    }

    fun parentalPinSet(stored: String?): Boolean {
        val s = stored ?: ""
        // A legacy parental PIN counts as set only when it is exactly four digits.
        return if (s.startsWith("v2\$")) isV2Verifier(s) else s.length == 4 && s.all { it.isDigit() }
    }

    fun isLegacyPlaintextPin(stored: String?): Boolean {
        val s = stored ?: ""
        return s.isNotEmpty() && !s.startsWith("v2\$")
    }

    private fun genSalt(): String {
        val b = ByteArray(8)
        saltRandom.nextBytes(b)
        return b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    private fun sha256Hex(str: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        val clean = stripLoneSurrogates(str)
        return d.digest(clean.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    // Drops unpaired surrogates so the UTF-8 bytes are well defined.
    private fun stripLoneSurrogates(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.code in 0xD800..0xDBFF -> {
                    if (i + 1 < s.length && s[i + 1].code in 0xDC00..0xDFFF) { sb.append(c).append(s[i + 1]); i += 2 } else { i++ }
                }
                c.code in 0xDC00..0xDFFF -> { i++ }
                else -> { sb.append(c); i++ }
            }
        }
        return sb.toString()
    }
}
