package app.turn.model

/**
 * Kind of a yaw-scale [Decision]: NOT_READY (still collecting turns), STEP (move the scale),
 * HOLD (the scale already matches), REJECTED (the estimate is too far from the car profile).
 */
enum class CalibStep {
    NOT_READY,
    STEP,
    HOLD,
    REJECTED,
}
