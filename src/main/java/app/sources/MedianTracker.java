/*
 * Samples enter through addSample, which drops non-finite values and any sample less than 1000 ms
 * after the last kept one. It then evicts from the front every sample more than 300000 ms older
 * than the new one. robustZ recomputes the median and MAD from the whole window and sorts fresh
 * copies on every call, so its cost grows with window size.
 */
package app.sources;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * Rolling window of samples (at most one per second, kept for five minutes) that
 * scores values with a robust z-score built from the window's median and its
 * median absolute deviation.
 */
public final class MedianTracker {
    public final ArrayDeque<Sample> samples;
    public final double minScale;

    public MedianTracker(double minScale) {
        this.minScale = minScale;
        this.samples = new ArrayDeque<>();
    }

    public final void addSample(double value, long timeMs) {
        if (!Double.isFinite(value)) return;
        Sample last = samples.lastOrNull();
        // Time is compared only with the last kept sample, so a burst keeps its first value; an
        // earlier timestamp gives a negative gap and is dropped too.
        if (last != null && timeMs - last.timeMs < 1000) return;
        samples.addLast(new Sample(value, timeMs));
        // Eviction is measured from the newest sample, which itself has a gap of 0 and is never
        // removed here.
        while (!samples.isEmpty() && timeMs - samples.first().timeMs > 300000L) {
            samples.removeFirst();
        }
    }

    public final double medianOfSamples() {
        ArrayList<Double> values = new ArrayList<>(samples.size());
        for (Sample s : samples) {
            values.add(s.value);
        }
        return median(values);
    }

    public final double medianAbsDeviation() {
        if (samples.isEmpty()) return 0.0;
        double median = medianOfSamples();
        ArrayList<Double> deviations = new ArrayList<>(samples.size());
        for (Sample s : samples) {
            deviations.add(Math.abs(s.value - median));
        }
        return median(deviations);
    }

    public final boolean hasEnoughSamples() {
        return samples.size() >= 30;
    }

    /** Robust z-score of `value` against the window's own median; 0 during warm-up. */
    public final double robustZ(double value) {
        // Thirty samples at least one second apart take at least 29 seconds to collect.
        if (!hasEnoughSamples() || !Double.isFinite(value)) return 0.0;
        double median = medianOfSamples();
        // 1.4826 scales MAD to a standard-deviation estimate; the floors give e.g. median 100, MAD
        // 2: 2.9652 versus 5.000001, so scale 5.000001 (unless minScale is larger), and value 110
        // scores about 2.0.
        double scale = RangesKt.coerceAtLeast(
                RangesKt.coerceAtLeast(1.4826 * medianAbsDeviation(), 1.0e-6 + Math.abs(median) * 0.05), minScale);
        return (value - median) / scale;
    }

    public static double median(List<Double> values) {
        if (values.isEmpty()) return 0.0;
        List<Double> sorted = CollectionsKt.sorted(values);
        int mid = sorted.size() / 2;
        // Even-sized lists average the two middle values; e.g. [1, 3, 4, 9] gives (3 + 4) / 2 =
        // 3.5.
        return sorted.size() % 2 == 1
                ? sorted.get(mid).doubleValue()
                : (sorted.get(mid - 1).doubleValue() + sorted.get(mid).doubleValue()) / 2.0;
    }
}
