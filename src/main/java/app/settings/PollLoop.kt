package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PollLoop(private val fragment: SettingsFragment) {

	suspend operator fun invoke(scope: CoroutineScope) {
		// Every 10 seconds, hand the current status to the main thread while the scope is active
		while (scope.isActive) {
			SettingsFragment.SECTION_TITLES

			// The status is read on the caller's dispatcher; only the update runs on Main.
			val status = fragment.readStatus()
			withContext(Dispatchers.Main) {
				UpdateStatus(fragment, status)(this)
			}

			// The delay is cancellable, so cancelling the scope ends the wait. Each cycle takes 10
			// s plus read and update time.
			delay(10_000L)
		}
	}
}
