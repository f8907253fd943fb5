/*
 * Immutable Snapshot holding a summary of calibration readings: mean, variance, peak, reading
 * count and the lowest and highest level, with value equality over all six fields and a string
 * built from decoded labels.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class CalibrationStats extends Snapshot {
    public final int count;
    public final double mean;
    public final int maxLevel;
    public final int minLevel;
    public final double peak;
    public final double variance;

    /**
     * Argument order is mean, variance, peak, count, minLevel, maxLevel, which differs from the
     * field declaration order; the three doubles and the three ints can each be swapped without a
     * compile error.
     */
    public CalibrationStats(double mean, double variance, double peak, int count, int minLevel, int maxLevel) {
        this.mean = mean;
        this.variance = variance;
        this.peak = peak;
        this.count = count;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        // reading the field forces StatsMode to be initialized
        StatsMode mode = StatsMode.DEFAULT;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CalibrationStats)) {
            return false;
        }
        CalibrationStats stats = (CalibrationStats) obj;
        // All six fields must match; the doubles use Double.compare, so NaN equals NaN and 0.0
        // differs from -0.0.
        if (Double.compare(this.mean, stats.mean) == 0 && Double.compare(this.variance, stats.variance) == 0 && Double.compare(this.peak, stats.peak) == 0 && this.count == stats.count && this.minLevel == stats.minLevel && this.maxLevel == stats.maxLevel) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int meanHash = Double.hashCode(this.mean);
        // Folds the six fields in the order equals checks them with a multiplier of 31, adding the
        // ints directly.
        return (((((((((meanHash * 31) + Double.hashCode(this.variance)) * 31) + Double.hashCode(this.peak)) * 31) + this.count) * 31) + this.minLevel) * 31) + this.maxLevel;
    }

    @Override
    public final String toString() {
        // Each label comes from StringDecoder.decode on every call; only the closing parenthesis
        // is a literal.
        return StringDecoder.decode(-8854755305368075203L) + this.mean +
                StringDecoder.decode(-8854755382677486531L) + this.variance +
                StringDecoder.decode(-8854755438512061379L) + this.peak +
                StringDecoder.decode(-8854755494346636227L) + this.count +
                StringDecoder.decode(-8854755567361080259L) + this.minLevel +
                StringDecoder.decode(-8854755636080556995L) + this.maxLevel + ')';
    }
}
