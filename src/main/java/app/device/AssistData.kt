package app.device

/** Assist blobs for the module, any of them absent: ephemeris (online), offline and almanac. */
class AssistData(
    val ephemeris: ByteArray?,
    val offline: ByteArray?,
    val almanac: ByteArray?,
)
