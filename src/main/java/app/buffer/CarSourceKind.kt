package app.buffer

/**
 * Drive state a car source reports with [CarSensorHub.applyStatus]. NONE means nothing reported
 * yet; the others are the states the vendor readers map their raw gear values to.
 */
enum class CarSourceKind {
    NONE,
    INACTIVE,
    ACTIVE,
    REVERSE,
    NON_REVERSE,
    FORWARD,
    PARK,
    DRIVE,
}
