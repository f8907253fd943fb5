package app.buffer

/** Car interface status as [CarInterfaceDetector.resolveStatus] reports it. */
enum class ConnectionState {
    NO_PROFILE,
    UNKNOWN,
    OK,
    UNAVAILABLE,
}
