package app.tracking

/**
 * Phase of an app or firmware update, as FirmwareUpdater dispatches it and the update card shows
 * it. Other files name the phases by their aliases: model.NoOpEvent, model.EmptyTrigger (the last
 * update finished), model.ErrorEvent, model.StartEvent (installing), PreparingEvent,
 * DownloadingState, FirmwareRequest, WaitingState.
 */
sealed class Event {
    /** Nothing running. */
    object NoOpEvent : Event()

    /** The last update finished. */
    object CompletedEvent : Event()

    data class ErrorEvent(val message: String?) : Event()

    /** Getting the update ready (before the download). */
    object PreparingEvent : Event()

    /** Downloading; [percent] is null until the size is known. */
    data class DownloadEvent(val percent: Int?) : Event()

    /** Sending the package to the device; [percent] is null until known. */
    data class TransferEvent(val percent: Int?) : Event()

    /** Installing. */
    object StartEvent : Event()

    /** Waiting for the device (or the installer) to confirm the new version. */
    object WaitingState : Event()
}
