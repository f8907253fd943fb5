package app.usb

/**
 * Link state the USB bridge reports in frame type 128 (byte 0): whether its GNSS module is
 * connected. The bridge's real codes are not in the tree; these are this app's numbering, and the
 * receiver stand-in uses the same.
 */
enum class LinkState(val code: Int) {
    DISCONNECTED(0),
    CONNECTED(1),
    ERROR(2)
}
