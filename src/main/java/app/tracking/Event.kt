package app.tracking

/** Phase of an app or firmware update, as FirmwareUpdater dispatches it and the update card shows it. */
sealed class Event

/** Nothing running. */
object NoOpEvent : Event()

/** The last update finished. */
object EmptyTrigger : Event()

data class ErrorEvent(val message: String?) : Event()

/** Getting the update ready (before the download). */
object PreparingEvent : Event()

/** Downloading; [percent] is null until the size is known. */
data class DownloadingState(val percent: Int?) : Event()

/** Sending the package to the device; [percent] is null until known. */
data class FirmwareRequest(val percent: Int?) : Event()

/** Installing. */
object StartEvent : Event()

/** Waiting for the device (or the installer) to confirm the new version. */
object WaitingState : Event()
