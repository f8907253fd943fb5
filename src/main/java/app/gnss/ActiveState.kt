package app.gnss

/** The receiver's active/spoofing flag; the order follows the wire byte (0, 1, 2) parsePacket maps. */
enum class ActiveState {
    NOT_ACTIVE,
    ACTIVE,
    SPOOFING
}
