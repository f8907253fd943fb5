/*
 * Holds regexes for 64-digit lowercase hex and dotted IPv4 text, a SHA-256 hex digest of ASCII
 * text, and an http URL builder.
 */
package app.tracking

import java.security.MessageDigest

object NetUtils {

    val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    val IPV4_PATTERN = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * Each digest byte becomes two lowercase hex digits, so the 64-character result matches
     * SHA256_HEX.
     */
    fun sha256Hex(key: String): String = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.US_ASCII)).joinToString(separator = "") { "%02x".format(it) }

    fun buildHttpUrl(announce: Announce): String = "http://" + announce.ip + ':' + announce.osrm}
