/*
 * Raw stored preference values, each null when its key is unset.
 */
package app.buffer

data class PrefsSnapshot(
    val yawScale: String?,
    val speedScale: String?,
    val gyroInvert: Boolean?,
    val yawAxis: String?,
    val gyroUnits: String?
)
