package app.device.model

/** Why a device sync failed. */
enum class SyncReason {
    NETWORK,
    NETWORK_SPECIFIC,
    UNAVAILABLE,
    FALLBACK,
    INVALID_INPUT,
    OTHER
}
