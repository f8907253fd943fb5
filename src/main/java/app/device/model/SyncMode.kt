package app.device.model

/** Why a device sync with the server was requested. */
enum class SyncMode {
    ROUTINE,
    PERIODIC,
    RETRY,
    RECONNECT
}
