package app.sources;

/**
 * Mutable track record; isAlive is true unless status is INVERTED or DEAD, so a null status counts
 * as alive.
 */
public final class Track2 {

    public int hits;
    public SensorSource status;
    public double confidence;
    public double gain;

    public final boolean isAlive() { return status != SensorSource.INVERTED && status != SensorSource.DEAD; }
}
