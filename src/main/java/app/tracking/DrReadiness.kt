package app.tracking

/**
 * Dead reckoning readiness snapshot.
 */
data class DrReadiness(
    val level: ModuleStatus,
    val icon: String,
    val gyroCalibrated: Boolean,
    val biasNeedsRecalibration: Boolean,
    val anchorCount: Int,
    val anchorAgeSeconds: Int,
    val description: String
)
