package util

import app.tracking.Event
import app.tracking.UpdatesSnapshot
import model.EmptyTrigger
import model.ErrorEvent
import model.NoOpEvent

/** The footer's reading of an update state. */
class ProgressState(val isActive: Boolean)

/** Active while the app or the receiver firmware update runs (neither idle, finished nor failed). */
fun UpdatesSnapshot.toProgressState(): ProgressState =
    ProgressState(listOf(appExecutionState, deviceExecutionState).any { it.isRunning() })

private fun Event.isRunning(): Boolean = this !is NoOpEvent && this !is EmptyTrigger && this !is ErrorEvent

/** Whether a footer progress label waits to be shown. */
fun hasProgressLabel(label: String?): Boolean = !label.isNullOrBlank()
