/*
 * Empty abstract base with no members; CalibrationStats extends it.
 */
package app.tracking;

public abstract class Snapshot {
}
