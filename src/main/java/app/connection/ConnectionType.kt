package app.connection

/**
 * Where a fix comes from, and the connection mode the user picks (stored and restored by name).
 * TrackedLocation labels fixes by ordinal and expects exactly seven constants; the real order is
 * not in the tree. NOT_SET and EXTERNAL_GNSS are the two names the mode pager adds to the five the
 * fix sources use.
 */
enum class ConnectionType {
    LOCATOR,
    BLUETOOTH,
    USB,
    WIFI,
    HTTP,
    EXTERNAL_GNSS,
    NOT_SET
}
