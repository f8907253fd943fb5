/*
 * Event carrying a byte payload together with an optional progress callback and a required
 * completion callback.
 */
package app.device.model

/**
 * OTA bridge command event.
 */
class OtaBridgeCommand(
    /** Command data. */
    val data: ByteArray,
    /** Progress callback. */
    val onProgress: ((Int) -> Unit)?,
    /** Callback handler. */
    val callback: (Boolean) -> Unit
) : CarEvent() {

    /**
     * Equality looks only at the byte contents, so two commands with the same bytes but different
     * callbacks are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OtaBridgeCommand

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    override fun toString(): String {
        return "OtaBridge(data=${data.contentToString()}, onProgress=$onProgress, callback=$callback)"
    }
}
