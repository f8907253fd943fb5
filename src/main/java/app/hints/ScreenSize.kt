package app.hints

/** Screen class from CompatUtils.getDeviceType; each has its own [SettingsSpec]. */
enum class ScreenSize {
    SMALL_PHONE,
    PHONE,
    SMALL_TABLET,
    TABLET,
    LARGE_TABLET,
}
