/*
 * Holds a deque of samples and derives a threshold from their spread, with a floor of 0.15.
 */
package app.tracking;

import java.util.List;

public final class ThresholdEstimator {

    private static final int MIN_SAMPLES = 60;
    public volatile float threshold;
    public Float lastSpeed;
    public long lastChangeMs;
    public long lastUpdateMs;
    public final kotlin.collections.ArrayDeque samples = new kotlin.collections.ArrayDeque();

    /**
     * With fewer than 60 samples it returns 0.15; otherwise it returns 0.75 times the gap between
     * the upper and lower quartile, never below 0.15. Example: 100 samples, sorted[75]=1.0,
     * sorted[25]=0.6 gives 0.3. Each element must be a Number.
     */
    public final float computeThreshold() {
        if (samples.size() < MIN_SAMPLES) {
            return 0.15f;
        }
        List sorted = kotlin.collections.CollectionsKt.sorted(samples);
        int size = sorted.size();
        float q3 = ((Number) sorted.get((size * 3) / 4)).floatValue();
        float q1 = ((Number) sorted.get(size / 4)).floatValue();
        return Math.max(0.15f, 0.75f * (q3 - q1));
    }

}
