/*
 * Matches UI text against fixed keyword lists after normalizing it to a trimmed, lowercased form.
 */
package app.debuglog

import java.util.Locale

object SourceNameMatcher {
    val delayPattern = longArrayOf(0L, 150L, 350L, 700L)

    val usbKeywords = listOf(
        "usb",
        "jtag",
        "serial debug",
        "debug unit"
    )

    val gpsKeywords = listOf(
        "hardware gps",
        "org.velneno.hwgps"
    )

    val defaultKeywords = listOf(
        "always open",
        "always use",
        "по умолчанию",
        "всегда",
        "запускать"
    )

    val okKeywords = setOf(
        "ok",
        "ок",
        "allow",
        "разрешить"
    )

    /**
     * Trimming happens before lowercasing with Locale.ROOT; null, empty or whitespace-only input
     * gives null, which callers treat as no match.
     */
    fun normalizeText(text: CharSequence?): String? {
        val value = text?.toString()?.trim()?.lowercase(Locale.ROOT) ?: return null
        return value.ifEmpty { null }
    }

    /**
     * Any default-action keyword alone returns true, e.g. "Always use"; otherwise the text needs
     * "hardware gps" plus "connected" or "подключ".
     */
    fun isGpsConnected(text: CharSequence?): Boolean {
        val normalized = normalizeText(text) ?: return false
        if (defaultKeywords.any { normalized.contains(it) }) return true
        return normalized.contains("hardware gps") &&
            (normalized.contains("connected") || normalized.contains("подключ"))
    }

    /**
     * Each kind of keyword may be found in a different string: ["USB device", "Hardware GPS"]
     * returns true, and a list lacking either kind returns false.
     */
    fun hasUsbAndGps(texts: List<String>): Boolean {
        val normalized = texts.mapNotNull { normalizeText(it) }
        val hasGps = normalized.any { value -> gpsKeywords.any { value.contains(it) } }
        val hasUsb = normalized.any { value -> usbKeywords.any { value.contains(it) } }
        return hasGps && hasUsb
    }
}
