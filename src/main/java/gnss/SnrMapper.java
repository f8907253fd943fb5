package gnss;

import java.util.function.ToIntFunction;

/** A satellite's SNR for SatelliteView's scale; no SNR counts as 0. */
public final class SnrMapper implements ToIntFunction<SatelliteInfo> {
    @Override
    public int applyAsInt(SatelliteInfo satellite) {
        return satellite.snr == null ? 0 : satellite.snr;
    }
}
