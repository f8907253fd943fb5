package app.strings

/**
 * Stands in for the app's hidden-string decoder and decodes nothing: the texts the code hides stay
 * hidden. Every entry point returns a stable text made from the number alone (the same number gives
 * the same text, different numbers different texts), so keys, tags and actions built from the same
 * number agree with each other. The text is the number's unsigned decimal digits, zero-padded to 32
 * and grouped 8-4-4-4-12, so code that reads a hidden UUID still gets one it can parse.
 */
object StringDecoder {

    @JvmStatic
    fun decode(key: Long): String {
        val digits = java.lang.Long.toUnsignedString(key).padStart(32, '0')
        return "${digits.substring(0, 8)}-${digits.substring(8, 12)}-${digits.substring(12, 16)}-" +
            "${digits.substring(16, 20)}-${digits.substring(20)}"
    }

    @JvmStatic
    fun a(key: Long): String = decode(key)

    @JvmStatic
    fun decrypt(key: Long): String = decode(key)

    @JvmStatic
    fun get(key: Long): String = decode(key)

    /** Appends the first text to the builder and returns the second, unappended. */
    @JvmStatic
    fun appendDecoded(prefixKey: Long, builder: java.lang.StringBuilder, suffixKey: Long): String {
        builder.append(decode(prefixKey))
        return decode(suffixKey)
    }
}
