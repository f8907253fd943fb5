/*
 * Bundles a cumulative yaw and the extImu flag with two optional groups. The first is a dr
 * position with an error estimate and a bearing; the second is a phone position with a radius and
 * an age in milliseconds. Either group may be null field by field. Equality checks every field,
 * and hashCode combines the same ten fields, so equal instances hash alike.
 */
package app.sources

class TrustAux(
    val yawCumDeg: Double,
    val extImu: Boolean,
    val drLat: Double?,
    val drLon: Double?,
    val drErrorM: Double?,
    val drBearing: Float?,
    val phoneLat: Double?,
    val phoneLon: Double?,
    val phoneRadiusM: Double?,
    val phoneAgeMs: Long?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrustAux) return false
        // The non-null yaw uses compareTo, so NaN equals NaN here, consistent with how the
        // nullable doubles compare through boxed equals.
        if (yawCumDeg.compareTo(other.yawCumDeg) != 0) return false
        if (extImu != other.extImu) return false
        // Boxed values are compared with equals(), not IEEE 754 equality
        if (drLat as Any? != other.drLat as Any?) return false
        if (drLon as Any? != other.drLon as Any?) return false
        if (drErrorM as Any? != other.drErrorM as Any?) return false
        if (drBearing as Any? != other.drBearing as Any?) return false
        if (phoneLat as Any? != other.phoneLat as Any?) return false
        if (phoneLon as Any? != other.phoneLon as Any?) return false
        if (phoneRadiusM as Any? != other.phoneRadiusM as Any?) return false
        // phoneAgeMs is a nullable Long, and == already calls equals on it. Unlike the
        // floating-point fields, it needs no Any? cast to avoid IEEE comparison.
        if (phoneAgeMs != other.phoneAgeMs) return false
        return true
    }

    override fun hashCode(): Int {
        var result = yawCumDeg.hashCode()
        result = 31 * result + extImu.hashCode()
        // Each missing optional value adds 0 instead of throwing, so any mix of absent dr and
        // phone fields still produces a hash.
        result = 31 * result + (drLat?.hashCode() ?: 0)
        result = 31 * result + (drLon?.hashCode() ?: 0)
        result = 31 * result + (drErrorM?.hashCode() ?: 0)
        result = 31 * result + (drBearing?.hashCode() ?: 0)
        result = 31 * result + (phoneLat?.hashCode() ?: 0)
        result = 31 * result + (phoneLon?.hashCode() ?: 0)
        result = 31 * result + (phoneRadiusM?.hashCode() ?: 0)
        result = 31 * result + (phoneAgeMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TrustAux(yawCumDeg=$yawCumDeg, extImu=$extImu, drLat=$drLat, drLon=$drLon, drErrorM=$drErrorM, drBearing=$drBearing, phoneLat=$phoneLat, phoneLon=$phoneLon, phoneRadiusM=$phoneRadiusM, phoneAgeMs=$phoneAgeMs)"
    }
}
