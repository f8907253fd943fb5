package app.sources;

/**
 * A single mutable yaw value in degrees, with the time it was last updated.
 */
public final class Bias {
    public double yawDeg;
    public long updatedAtMs;
}
