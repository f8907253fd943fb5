package app.sources

/**
 * Recovery check of [LocationTrustMonitor]: STANDARD judges a window of points, the others
 * accumulate convergence evidence, and FUSED also checks against the dead-reckoning position.
 */
enum class SourceMode {
    STANDARD,
    MOVING,
    FUSED,
}
