package gnss;

import java.io.Serializable;

/** One satellite: its name, signal-to-noise ratio (null when not received) and tracking status. */
public final class SatelliteInfo implements Serializable {
    /** SatelliteView colours the bars by ordinal: searching, used in the fix, tracked only. */
    public enum Status { SEARCHING, USED, TRACKED }

    public final String name;
    public final Integer snr;
    public final Status status;

    public SatelliteInfo(String name, Integer snr, Status status) {
        this.name = name;
        this.snr = snr;
        this.status = status;
    }
}
