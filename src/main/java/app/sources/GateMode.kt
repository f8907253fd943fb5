package app.sources

/** Gate of [SpoofDetector]: ALL lets every fix pass, ANTISPOOF holds the anchor position. */
enum class GateMode {
    ALL,
    ANTISPOOF,
}
