package app.setup

/**
 * The channel this build is made for. It is fixed when the app is built (there is no BuildConfig
 * here): [current] is RELEASE unless a build sets it otherwise.
 */
enum class BuildChannel {
    RELEASE,
    TESTER,
    DEV;

    fun isCurrent(): Boolean = this == current

    fun isEnabled(): Boolean = isCurrent()

    val isDevBuild: Boolean get() = isCurrent()

    // Callers read it both as a property and as a function.
    val isEnabled: Boolean @JvmName("isEnabledValue") get() = isCurrent()

    companion object {
        @JvmStatic
        var current: BuildChannel = RELEASE
    }
}
