package app.buffer

/** Events of the frozen-gyro detector in SensorProcessor: a pause starts ([StateStarted]) or ends ([End]). */
sealed class FreezeEvent

/** A gyro axis value repeated for a second while moving; [angleRad] is the repeated value. */
data class StateStarted(val angleRad: Float) : FreezeEvent()
