/*
 * Snapshot of phone location evidence, combining GPS, network and optional fused fixes with device
 * details and GPS history.
 */
package app.compass

data class PhoneEvidence(
    val version: Int,
    val available: Boolean,
    val capturedAtUnixMs: Long?,
    val ageMs: Long?,
    val status: String,
    val gps: ProviderFix,
    val network: ProviderFix,
    val fused: ProviderFix?,
    val phoneNowUnixMs: Long?,
    val device: PhoneDevice?,
    val gpsHistory: List<ProviderFix>?,
    val cursor: Long?,
)
