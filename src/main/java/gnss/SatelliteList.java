package gnss;

import java.io.Serializable;
import java.util.ArrayList;

/** The satellites of one report, as WorkerService broadcasts them and SatelliteView draws them. */
public final class SatelliteList implements Serializable {
    public final ArrayList<SatelliteInfo> items = new ArrayList<>();
}
