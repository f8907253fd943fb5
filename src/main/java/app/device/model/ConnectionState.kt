package app.device.model

/** Health of the module link shown on the status screens (StatusUtils.health labels it by ordinal). */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONFIGURING,
    LIVE,
    STALE
}
