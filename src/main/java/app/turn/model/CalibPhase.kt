package app.turn.model

/** Yaw sign verdict: PENDING while turns are counted, then INVERTED, CONSISTENT or AMBIGUOUS. */
enum class CalibPhase {
    PENDING,
    INVERTED,
    CONSISTENT,
    AMBIGUOUS,
}
