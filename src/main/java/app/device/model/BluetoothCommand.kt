package app.device.model

/**
 * Bluetooth communication command event.
 */
class BluetoothCommand(
    /** Command data. */
    val data: ByteArray,
    /** Begin value. */
    val begin: CommandType2,
    /** End value. */
    val end: CommandType2,
    /** Whether progress is displayed. */
    val displayProgress: Boolean,
    /** Callback, may be null. */
    val callback: ((Boolean) -> Unit)?
) : CarEvent() {

    /** Builds fresh data just before sending (e.g. the current time); null sends [data]. */
    var reference: (() -> ByteArray)? = null

    /**
     * Equality ignores callback and reference, so commands that differ only in those count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BluetoothCommand

        // Arrays compare by content, so two separately built commands with the same bytes match.
        if (!data.contentEquals(other.data)) return false
        if (begin != other.begin) return false
        if (end != other.end) return false
        if (displayProgress != other.displayProgress) return false

        return true
    }

    /**
     * The hash uses the same four fields as equals, so equal commands hash alike.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + begin.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + displayProgress.hashCode()
        return result
    }

    override fun toString(): String {
        return "Bluetooth(data=${data.contentToString()}, begin=$begin, end=$end, displayProgress=$displayProgress, callback=$callback)"
    }
}
