package app.tracking

/**
 * Link events a receiver session takes through its fixChannel. The order is read by ordinal in
 * BluetoothGpsConnection.handleRequest.
 */
enum class GattEvent {
    CONNECTING,
    CONNECTED,
    LINK_LOST,
    DISCONNECTED,
    READY
}
