/*
 * Plain record of device and GNSS capability flags; every field may be null.
 */
package app.compass

data class PhoneDevice(
    val model: String?,
    val sdk: Int?,
    val app: String?,
    val gnssHw: String?,
    val l5: Boolean?,
    val agc: Boolean?,
    val fused: Boolean?,
)
