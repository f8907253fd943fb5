package app.setup

/** Result of the internet check; [current] is the last state the service found. */
enum class InternetState {
    UNKNOWN,
    INITIAL,
    NONE,
    LIMITED,
    CONNECTED_LIMITED,
    CONNECTED,
    PRIMARY_OK,
    FALLBACK_OK,
    UNREACHABLE;

    companion object {
        @JvmStatic
        @Volatile
        var current: InternetState = UNKNOWN
    }
}
