/*
 * One location provider reading; only available is required, while every other field defaults to
 * null so partial fixes can be built.
 */
package app.compass

data class ProviderFix(
    val available: Boolean,
    val lat: Double? = null,
    val lon: Double? = null,
    val horizontalAccuracyM: Double? = null,
    val capturedAtUnixMs: Long? = null,
    val ageMs: Long? = null,
    val isMock: Boolean? = null,
    val hasSpeed: Boolean? = null,
    val speedMps: Double? = null,
    val speedAccuracyMps: Double? = null,
    val hasBearing: Boolean? = null,
    val bearingDeg: Double? = null,
    val bearingAccuracyDeg: Double? = null,
    val sourceHints: List<String>? = null,
    val sky: PhoneGpsSky? = null,
) {
    /**
     * True only when both coordinates are set; available, accuracy and age are not checked, so a
     * fix can report a position while available is false.
     */
    fun hasPosition(): Boolean = lat != null && lon != null
}
