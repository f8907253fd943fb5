package app.state

import app.turn.model.CalibPhase

/** Yaw sign detection state: qualifying turns counted, and how many agreed with or opposed GPS. */
class CalibStateHolder {
    var phase: CalibPhase = CalibPhase.PENDING
    var turnCount: Int = 0
    var invertedCount: Int = 0
    var consistentCount: Int = 0
}
