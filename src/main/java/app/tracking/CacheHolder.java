/*
 * Immutable snapshot of a timestamp, latitude, longitude, heading and speed, compared and hashed
 * by all five values, so equal snapshots collapse to one in sets and maps.
 */
package app.tracking;

import app.debuglog.Utils;
import app.strings.StringDecoder;

public final class CacheHolder {
    public final long timeMs;
    public final double latitude;
    public final double longitude;
    public final double heading;
    public final double speed;
    public CacheHolder(long timeMs, double latitude, double longitude, double heading, double speed) { this.timeMs = timeMs; this.latitude = latitude; this.longitude = longitude; this.heading = heading; this.speed = speed; }
    @Override
    public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof CacheHolder)) return false; CacheHolder other = (CacheHolder) o; if (timeMs != other.timeMs) return false; if (Double.compare(latitude, other.latitude) != 0) return false; if (Double.compare(longitude, other.longitude) != 0) return false; if (Double.compare(heading, other.heading) != 0) return false; if (Double.compare(speed, other.speed) != 0) return false; return true; }
    @Override
    public int hashCode() { return ((((((int) (timeMs ^ (timeMs >>> 32))) * 31 + Double.hashCode(latitude)) * 31 + Double.hashCode(longitude)) * 31 + Double.hashCode(heading)) * 31) + Double.hashCode(speed); }
    @Override
    public String toString() { StringBuilder sb = new StringBuilder(); sb.append(StringDecoder.decode(-8854377124907727811L)); sb.append(timeMs); sb.append(StringDecoder.decode(-8854377202217139139L)); Utils.appendDoubleAndDecoded(sb, latitude, -8854377232281910211L); Utils.appendDoubleAndDecoded(sb, longitude, -8854377262346681283L); Utils.appendDoubleAndDecoded(sb, heading, -8854377318181256131L); return sb.append(speed).append(')').toString(); }
}
