package app.setup

import android.content.Context
import app.strings.StringDecoder

// Outlined toString/preference helpers the models and setup code call.

object BooleanToString {

    /** Appends the value, then the decoded text that labels the next field. */
    @JvmStatic
    fun appendBoolAndDecoded(sb: java.lang.StringBuilder, value: Boolean, key: Long) {
        sb.append(value)
        sb.append(StringDecoder.decode(key))
    }

    @JvmStatic
    fun appendBooleanAndDecoded(sb: java.lang.StringBuilder, value: Boolean, key: Long) = appendBoolAndDecoded(sb, value, key)

    @JvmStatic
    fun appendWithLabel(sb: java.lang.StringBuilder, value: Boolean, key: Long) = appendBoolAndDecoded(sb, value, key)

    /** The preference key the second number names; the first is a dummy of the outlined call. */
    @JvmStatic
    fun buildKey(keyDummy: Long, context: Context, keyReal: Long): String = StringDecoder.decode(keyReal)
}

object ToStringHelper {

    @JvmStatic
    fun appendField(sb: java.lang.StringBuilder, value: Boolean, key: Long) = BooleanToString.appendBoolAndDecoded(sb, value, key)
}

object TextHelper {

    /** Appends the decoded text and then [text]; returns the whole builder's content. */
    @JvmStatic
    fun appendDecodedAndText(key: Long, sb: java.lang.StringBuilder, text: String?): String =
        sb.append(StringDecoder.decode(key)).append(text).toString()
}

object Prefs {

    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean) = DeviceHelper.putPrefBoolean(context, key, value)
}
