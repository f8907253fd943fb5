package app.setup

/** How a connectivity status came about: a normal check, a forced one, or the cached result. */
enum class NetworkMode {
    NORMAL,
    FORCED,
    CACHED
}
