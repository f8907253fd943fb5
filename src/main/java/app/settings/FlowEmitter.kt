package app.settings

import kotlinx.coroutines.flow.FlowCollector

/** The view model's (connected, paired) state into the firmware screen's sections and buttons. */
class FlowEmitter(private val owner: FirmwareSettingsFragment) : FlowCollector<Pair<Boolean, Boolean>?> {
    override suspend fun emit(value: Pair<Boolean, Boolean>?) {
        if (value != null) owner.updateSectionState(value.first, value.second)
    }
}
