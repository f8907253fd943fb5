package app.compass

/** Level of a [CheckResult]. */
enum class Severity {
    OK,
    WARN,
    FAIL,
}
