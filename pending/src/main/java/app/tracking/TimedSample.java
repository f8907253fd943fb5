package app.tracking;

/**
 * Mutable holder tying one sample to its start and end times.
 */
public final class TimedSample {
    public FixLevel sample;
    public long startMs;
    public long endMs;
}
