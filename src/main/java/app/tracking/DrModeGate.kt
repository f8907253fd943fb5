package app.tracking

/** Dead reckoning serves the stored source when a source is chosen and DR is enabled. */
object DrModeGate {
    fun isActive(mode: String?): Boolean =
        mode != null && mode != "NOT_SET" && LocationTracker.isSavedFlagSet()
}
