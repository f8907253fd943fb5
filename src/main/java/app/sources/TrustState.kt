package app.sources

/** States of [LocationTrustMonitor]: INIT → TRUSTED ↔ SUSPECT → UNTRUSTED → RECOVERING → TRUSTED. */
enum class TrustState {
    INIT,
    TRUSTED,
    SUSPECT,
    UNTRUSTED,
    RECOVERING,
}
