/*
 * Mutable holder pairing a FixMode with a start and an end time in ms.
 */
package app.tracking;

import app.gnss.FixMode;

public final class TimedSample {
    public FixMode sample;
    public long startMs;
    public long endMs;
}
