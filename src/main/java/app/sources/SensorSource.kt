package app.sources

/** Health of a sensor track ([Track2]); INVERTED and DEAD count as not alive. */
enum class SensorSource {
    OK,
    INVERTED,
    DEAD,
}
