/*
 * Immutable pair of integer speed and distance thresholds, compared and hashed by both.
 */
package app.tracking;

import app.debuglog.Utils;

public final class Thresholds {

	public final int speed;

	public final int distance;
	public Thresholds(int speed, int distance) { this.speed = speed; this.distance = distance; }
	@Override
	public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof Thresholds)) return false; Thresholds other = (Thresholds) o; if (speed != other.speed) return false; if (distance != other.distance) return false; return true; }
	@Override
	public int hashCode() { return speed * 31 + distance; }
	@Override
	public String toString() { return Utils.appendAndClose(new StringBuilder("Thresholds(speed=").append(speed).append(", dist="), distance, ')'); }
}
