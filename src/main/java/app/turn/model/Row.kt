package app.turn.model

/**
 * Запись GPS-сэмпла для [YawCalibrator].
 */
data class Row(
    val tMs: Double,
    val accM: Double?,
    val speedMs: Double?,
    val bearingDeg: Double?,
    val trusted: Boolean,
    /** Сырой yaw, накопленный с прошлого сэмпла. */
    val huDyawDeg: Double?,
)
