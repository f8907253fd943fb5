/*
 * Holds one position fix: coordinates, accuracy, source label, timestamp and an altitude that may
 * be null.
 */
package app.tracking

class GpsFix(
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val accuracy: Float,
    @JvmField val source: String,
    @JvmField val timestamp: Long,
    @JvmField val altitude: Long?,
)
