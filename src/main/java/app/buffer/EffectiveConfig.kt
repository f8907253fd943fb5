/*
 * Holds the gyro and scale settings produced by merging stored preferences with profile defaults;
 * toString labels them Effective.
 */
package app.buffer

data class EffectiveConfig(
    val yawAxis: YawAxis,
    val gyroInvert: Boolean,
    val gyroUnits: Units,
    val yawScale: Float,
    val speedScale: Float,
    val maxGyroIntegrationDtSec: Double
) {
    override fun toString(): String =
        "Effective(yawAxis=$yawAxis, gyroInvert=$gyroInvert, gyroUnits=$gyroUnits, yawScale=$yawScale, " +
            "speedScale=$speedScale, maxGyroIntegrationDtSec=$maxGyroIntegrationDtSec)"
}
