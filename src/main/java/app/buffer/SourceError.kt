package app.buffer

/** Why a car source is not usable; [code] is what CarSourceCheck stores in "car_source_error". */
enum class SourceError {
    NONE,
    SERVICE_MISSING,
    CLASS_MISSING,
    PERMISSION_MISSING,
    INIT_FAILED;

    val code: String get() = name.lowercase()
}
