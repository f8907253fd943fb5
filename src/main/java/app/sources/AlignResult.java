/*
 * Immutable result holding a yaw in degrees, a distance in meters, two further doubles named yawAt
 * and distAt, and a resync flag; equals, hashCode and toString are all computed from those five
 * fields.
 */
package app.sources;

public final class AlignResult {
    public final double yawDeg;

    public final double distM;

    public final double yawAt;

    public final double distAt;

    public final boolean resync;

    public AlignResult(double yawDeg, double distM, double yawAt, double distAt, boolean resync) {
        this.yawDeg = yawDeg;
        this.distM = distM;
        this.yawAt = yawAt;
        this.distAt = distAt;
        this.resync = resync;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AlignResult) {
                AlignResult other = (AlignResult) o;
                // Double.compare is used rather than ==, so two NaN values count as equal and 0.0
                // differs from -0.0, which keeps equals consistent with the bit-based hashCode.
                if (Double.compare(yawDeg, other.yawDeg) == 0 && Double.compare(distM, other.distM) == 0
                        && Double.compare(yawAt, other.yawAt) == 0
                        && Double.compare(distAt, other.distAt) == 0 && resync == other.resync) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long yawBits = Double.doubleToLongBits(yawDeg);
        long distBits = Double.doubleToLongBits(distM);
        long yawAtBits = Double.doubleToLongBits(yawAt);
        long distAtBits = Double.doubleToLongBits(distAt);
        // Each double is folded to an int by XORing its high and low 32 bits, then chained with
        // multiply-by-31; the boolean adds 1231 or 1237, as Boolean.hashCode does.
        return ((((int) (yawBits ^ yawBits >>> 32) * 31
                + (int) (distBits ^ distBits >>> 32)) * 31
                + (int) (yawAtBits ^ yawAtBits >>> 32)) * 31
                + (int) (distAtBits ^ distAtBits >>> 32)) * 31 + (resync ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return new StringBuilder("Result(yawDeg=").append(yawDeg).append(", distM=")
                .append(distM).append(", yawAt=").append(yawAt).append(", distAt=").append(distAt)
                .append(", resync=").append(resync).append(')').toString();
    }
}
