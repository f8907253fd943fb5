/*
 * Holds one timestamped position sample with coordinates, reported accuracy and bearing, plus
 * three nullable readings: canSpeedMs, yawCumDeg and gpsSpeedMs. Equality compares every field.
 * Primitives go through compareTo and nullable ones through boxed equals, and hashCode folds the
 * same fields with the 31 multiplier, so points that compare equal also hash equal.
 */
package app.sources

class Point(
    val timeMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val gpsBearingDeg: Float,
    val canSpeedMs: Float?,
    val yawCumDeg: Double?,
    val gpsSpeedMs: Float?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Point) return false
        if (timeMs != other.timeMs) return false
        // compareTo makes NaN equal to NaN and distinguishes 0.0 from -0.0, the same rule
        // Double.hashCode follows, so equals and hashCode stay consistent.
        if (lat.compareTo(other.lat) != 0) return false
        if (lon.compareTo(other.lon) != 0) return false
        if (accuracyM.compareTo(other.accuracyM) != 0) return false
        if (gpsBearingDeg.compareTo(other.gpsBearingDeg) != 0) return false
        // Boxed values are compared with equals(), not IEEE 754 equality
        if (canSpeedMs as Any? != other.canSpeedMs as Any?) return false
        if (yawCumDeg as Any? != other.yawCumDeg as Any?) return false
        if (gpsSpeedMs as Any? != other.gpsSpeedMs as Any?) return false
        return true
    }

    override fun hashCode(): Int {
        var result = timeMs.hashCode()
        result = 31 * result + lat.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + accuracyM.hashCode()
        result = 31 * result + gpsBearingDeg.hashCode()
        // An absent reading adds 0 to the hash, so a point whose readings are all null still gets
        // a defined hash.
        result = 31 * result + (canSpeedMs?.hashCode() ?: 0)
        result = 31 * result + (yawCumDeg?.hashCode() ?: 0)
        result = 31 * result + (gpsSpeedMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Point(timeMs=$timeMs, lat=$lat, lon=$lon, accuracyM=$accuracyM, gpsBearingDeg=$gpsBearingDeg, canSpeedMs=$canSpeedMs, yawCumDeg=$yawCumDeg, gpsSpeedMs=$gpsSpeedMs)"
    }
}
