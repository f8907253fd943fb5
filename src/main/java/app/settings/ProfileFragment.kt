package app.settings

import app.device.model.ServiceUiState
import app.tracking.LocationTracker
import org.velneno.hwgps.R

/** The connection-mode page of the locator mode (positions from the Wi-Fi locator): its switch and interval. */
class ProfileFragment : InflatingFragment() {
    override fun showState(state: ServiceUiState) {
        super.showState(state)
        detailText.text = getString(R.string.connection_locator,
            if (LocationTracker.isSwitchEnabled()) getString(R.string.connection_on) else getString(R.string.connection_off),
            LocationTracker.getUpdateIntervalMillis() / 1000)
    }
}
