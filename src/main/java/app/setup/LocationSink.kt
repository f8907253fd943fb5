/*
 * Copies each service UI state into the view model: the whole state goes to the satellite flow,
 * and its device config goes to the fix flow.
 */
package app.setup

import app.device.model.ServiceUiState
import kotlinx.coroutines.flow.FlowCollector
import org.velneno.hwgps.MainActivity

internal class LocationSink(private val activity: MainActivity) : FlowCollector<ServiceUiState> {

    override suspend fun emit(state: ServiceUiState) {
        val viewModel = activity.viewModel
        viewModel.satelliteFlow.value = state
        viewModel.fixFlow.value = state.deviceConfig
    }
}
