package app.settings

import kotlinx.coroutines.flow.FlowCollector

/** Collects the view model's state pair: each new value refreshes the activation card. */
class MatchContinuation(private val fragment: SettingsFragment) : FlowCollector<Pair<Boolean, Boolean>?> {
    override suspend fun emit(value: Pair<Boolean, Boolean>?) {
        if (value != null && fragment.isAdded) fragment.updateInfoCard()
    }
}
