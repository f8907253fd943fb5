package app.setup

import app.device.model.ServiceUiState
import org.velneno.hwgps.MainActivity

internal class LocationSink(private val activity: MainActivity) : h2.c_2<ServiceUiState> {

    /**
     * Each state updates both the satellite flow and the config flow.
     */
    override suspend fun emit(state: ServiceUiState) {
        val viewModel = activity.viewModel
        viewModel.satelliteFlow.g(state)
        viewModel.fixFlow.g(state.deviceConfig)
    }
}
