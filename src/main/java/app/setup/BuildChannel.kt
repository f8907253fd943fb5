package app.setup

/**
 * The channel this build is made for. It is fixed when the app is built (there is no BuildConfig
 * here): the build's `build.channel` property reaches [current] through the filtered resource
 * `build-channel.properties` (RELEASE when it is missing).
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
        var current: BuildChannel = BuildChannel::class.java.getResourceAsStream("build-channel.properties")
            ?.use { java.util.Properties().apply { load(it) }.getProperty("channel") }?.let { valueOf(it) } ?: RELEASE
    }
}
