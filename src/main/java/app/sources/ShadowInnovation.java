/*
 * Immutable triple of a distance in meters, a bearing difference in degrees and an age in
 * milliseconds, with value equality over all three.
 */
package app.sources;

public final class ShadowInnovation {
    public final double distanceM;
    public final double bearingDeltaDeg;
    public final long ageMs;

    public ShadowInnovation(double distanceM, double bearingDeltaDeg, long ageMs) {
        this.distanceM = distanceM;
        this.bearingDeltaDeg = bearingDeltaDeg;
        this.ageMs = ageMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShadowInnovation)) return false;
        ShadowInnovation other = (ShadowInnovation) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, in line
        // with doubleToLongBits in hashCode.
        if (Double.compare(distanceM, other.distanceM) != 0) return false;
        if (Double.compare(bearingDeltaDeg, other.bearingDeltaDeg) != 0) return false;
        return ageMs == other.ageMs;
    }

    @Override
    public final int hashCode() {
        long distanceBits = Double.doubleToLongBits(distanceM);
        long bearingBits = Double.doubleToLongBits(bearingDeltaDeg);
        long age = this.ageMs;
        // The long age is folded like the doubles' bits, by XORing its high and low 32 bits.
        return ((int) (distanceBits ^ distanceBits >>> 32) * 31
                + (int) (bearingBits ^ bearingBits >>> 32)) * 31 + (int) (age ^ age >>> 32);
    }

    @Override
    public final String toString() {
        return new StringBuilder("ShadowInnovation(distanceM=").append(distanceM)
                .append(", bearingDeltaDeg=").append(bearingDeltaDeg).append(", ageMs=").append(ageMs).append(')').toString();
    }
}
