/*
 * Holds the default calibration values for one car source; gyro units default to radians and
 * maxGyroIntegrationDtSec to 0.1.
 */
package app.buffer

data class CarSourceProfile(
    val sourceKey: String,
    val label: String,
    val defaultYawAxis: YawAxis,
    val defaultGyroInvert: Boolean,
    val defaultGyroUnits: Units = Units.RADIANS,
    val defaultYawScale: Float,
    val defaultSpeedScale: Float,
    val maxGyroIntegrationDtSec: Double = 0.1,
)
