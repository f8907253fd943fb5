package app.buffer

/**
 * VHAL vendor profile chosen by CarInterfaceDetector. CarSensorHub picks the telemetry
 * registration by ordinal, so the order is part of the contract.
 */
enum class VendorKind {
    HAVAL,
    GEELY_ANDROID_CAR,
    STANDARD_VHAL,
    SOUEAST_S09,
    GAC,
}
