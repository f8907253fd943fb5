/*
 * Immutable value of north and east doubles with a float accuracy, compared and hashed by all
 * three.
 */
package app.tracking;

import app.debuglog.Utils;
import app.strings.StringDecoder;

public final class EvidenceKind {
    public final double north;
    public final double east;
    public final float accuracy;
    public EvidenceKind(double north, double east, float accuracy) { this.north = north; this.east = east; this.accuracy = accuracy; }
    @Override
    public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof EvidenceKind)) return false; EvidenceKind other = (EvidenceKind) o; if (Double.compare(north, other.north) != 0) return false; if (Double.compare(east, other.east) != 0) return false; if (Float.compare(accuracy, other.accuracy) != 0) return false; return true; }
    @Override
    public int hashCode() { return (((Double.hashCode(north)) * 31) + Double.hashCode(east)) * 31 + Float.hashCode(accuracy); }
    @Override
    public String toString() { StringBuilder sb = new StringBuilder(); sb.append(StringDecoder.decode(-8854754729842457539L)); Utils.appendDoubleAndDecoded(sb, north, -8854754815741803459L); Utils.appendDoubleAndDecoded(sb, east, -8854754845806574531L); return sb.append(accuracy).append(')').toString(); }
}
