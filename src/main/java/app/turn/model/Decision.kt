package app.turn.model

/**
 * Only a STEP decision with non-null newScale changes dr_yaw_scale.
 */
data class Decision(
    val kind: CalibStep,
    val n: Int,
    val nRight: Int,
    val nLeft: Int,
    /** Нормированный MAD окна. */
    val madRel: Double?,
    /** Рассчитанный коэффициент. */
    val target: Double?,
    /** Новое значение `dr_yaw_scale` для шага. */
    val newScale: Double?,
)
