package app.buffer

/** Outcome of a car source check; [code] is what CarSourceCheck stores in "car_source_status". */
enum class SourceState {
    DISABLED,
    ACTIVE,
    FAILED;

    val code: String get() = name.lowercase()
}
