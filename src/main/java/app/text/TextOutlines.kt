package app.text

import app.strings.StringDecoder

/** Ends a message builder with a hidden text and a plain suffix. */
object TextOutlines {
    fun concat(key: Long, sb: StringBuilder, suffix: String): String =
        sb.append(StringDecoder.decode(key)).append(suffix).toString()
}
