package app.device.model

/** Link state of the module; the screens branch on the ordinal in this order. */
enum class ConnectionState2 {
    CONNECTED,
    CONFIG_READ,
    CONFIGURED,
    DISCONNECTED
}
