package app.serialization.errors

internal open class JsonDecodingException : JsonException {
    internal constructor(message: String) : super(message)
    /**
     * The message carries only the index, because no field name is passed in.
     */
    internal constructor(index: Int) : super("An unknown field for index $index")

    // The second argument only keeps this constructor apart from the one taking a message; it is not used.
    internal constructor(message: String?, @Suppress("UNUSED_PARAMETER") marker: Int) : super(message)
}
