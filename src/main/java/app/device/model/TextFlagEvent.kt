/*
 * Cache event pairing optional text with a flag; equality requires both to match, and the hash
 * folds in the text and then the flag.
 */
package app.device.model

import app.debuglog.Utils
import app.strings.StringDecoder

/**
 * Event carrying an optional text and a flag.
 */
class TextFlagEvent(
    val text: String?,
    val flag: Boolean,
) : CacheEvent() {
    /**
     * A null text is printed as the literal null.
     */
    override fun toString() = buildString { append(StringDecoder.decode(-8854697069906508739L)); Utils.appendStringAndDecoded(this, "${text?:"null"}", -8854697185870625731L); append("$flag"); append(')') }

    override fun hashCode(): Int {
        // Null text hashes as 0, so text null with flag false gives 31*0 + 1237 = 1237.
        var result = text?.hashCode() ?: 0
        result = 31 * result + flag.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextFlagEvent) return false
        if (text != other.text) return false
        if (flag != other.flag) return false
        return true
    }
}
