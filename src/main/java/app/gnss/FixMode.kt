package app.gnss

/** The receiver's fix mode; the order follows the wire byte (0-5) parsePacket maps, UNKNOWN for the rest. */
enum class FixMode {
    NO,
    DR,
    D2,
    D3,
    GNSS_DR,
    TIME,
    UNKNOWN
}
