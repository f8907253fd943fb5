package app.tracking

/** Motion class of a low-speed GPS sample window, from MotionTracker.classify. */
enum class MotionClass {
    STATIONARY_NOISE,
    TRAFFIC_SLOW_MOVE,
    MANEUVER_LOW_SPEED,
    NORMAL_MOVE,
}
