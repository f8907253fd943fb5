/*
 * Cache event carrying a text label; equality and hash depend only on that text, and toString
 * wraps it after a decoded prefix.
 */
package app.device.model

import app.strings.StringDecoder

class LabelEvent(
    val text: String,
) : CacheEvent() {
    override fun toString() = "${StringDecoder.decode(-8854701695586286531L)}$text)"

    override fun hashCode() = text.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LabelEvent) return false
        if (text != other.text) return false
        return true
    }
}
