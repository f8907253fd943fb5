/*
 * Phone GPS sky readings: satellite counts, constellations, L1 signal statistics and AGC, each
 * possibly absent.
 */
package app.compass

data class PhoneGpsSky(
    val used: Int?,
    val visible: Int?,
    val constellations: String?,
    val l5Used: Int?,
    val cn0MeanL1: Double?,
    val cn0SdL1: Double?,
    val agcDb: Double?,
)
