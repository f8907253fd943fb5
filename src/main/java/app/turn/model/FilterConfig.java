/*
 * Represents one constant filter configuration with no fields: equality, hash and text are all
 * fixed.
 */
package app.turn.model;

// Single fixed configuration; every value is a constant.
public final class FilterConfig {

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FilterConfig)) return false;
        // Each check compares a constant with itself, so every pair of FilterConfig instances is
        // equal, and they also share one hash.
        if (Double.compare(1.2096E09, 1.2096E09) != 0) return false;
        if (Double.compare(0.04, 0.04) != 0) return false;
        if (Double.compare(0.8, 0.8) != 0) return false;
        if (Double.compare(1.25, 1.25) != 0) return false;
        if (Double.compare(0.02, 0.02) != 0) return false;
        if (Double.compare(0.01, 0.01) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(1.2096E09);
        int result = (int) (temp ^ (temp >>> 32));
        // 50 and 15 are mixed in as plain ints, matching minN and minPerSide in toString, while
        // the doubles go in folded through doubleToLongBits, in the same order as toString.
        result = 31 * result + 50;
        temp = Double.doubleToLongBits(0.04);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + 15;
        temp = Double.doubleToLongBits(0.8);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(1.25);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(0.02);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(0.01);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Config(windowMs=1.2096E9, minN=50, maxMadRel=0.04, minPerSide=15, saneMin=0.8, saneMax=1.25, maxStep=0.02, hysteresis=0.01)";
    }

}
