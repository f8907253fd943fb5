package app.compass

import app.sources.Bias
import kotlin.math.abs

// Passes snap points captured while facing within 60° of yawDeg; points without a capture yaw pass too.
internal fun yawWithin(yawDeg: Double): (SnapPoint) -> Boolean = { p ->
    val yaw = p.yawAtCaptureDeg
    if (yaw != null) abs(((yawDeg - yaw) % 360.0 + 540.0) % 360.0 - 180.0) <= 60.0 else true
}

// Matches entries whose value was updated more than 2 s before nowMs.
internal fun <K> staleBiases(nowMs: Double): (Map.Entry<K, Bias>) -> Boolean = {
    nowMs - it.value.updatedAtMs > 2000.0
}
