/*
 * Immutable pair of a float value and a time, with compare-based equality, a matching hash and a
 * string built from decoded labels.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class TimedValue {

    public final long timeMs;

    public final float value;

    public TimedValue(float value, long timeMs) {
        this.value = value;
        this.timeMs = timeMs;
    }

    /**
     * Float.compare makes two NaN values equal and keeps 0.0f apart from -0.0f, agreeing with
     * Float.hashCode below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TimedValue)) return false;
        TimedValue that = (TimedValue) other;
        if (Float.compare(value, that.value) != 0) return false;
        if (timeMs != that.timeMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(value);
        result = 31 * result + Long.hashCode(timeMs);
        return result;
    }

    /**
     * Labels come from StringDecoder.decode on every call.
     */
    @Override
    public final String toString() {
        return StringDecoder.decode(-8854455078564150211L) + value + StringDecoder.decode(-8854455177348398019L) + timeMs + ')';
    }
}
