package app.settings

/** Satellites of one constellation: used in the fix and in view. */
data class SignalCount(val used: Int, val inView: Int)
