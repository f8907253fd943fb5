package app.tracking

// The update phases (Event) under the names the card and the settings use.

typealias PreparingEvent = Event.PreparingEvent

typealias DownloadingState = Event.DownloadEvent

typealias FirmwareRequest = Event.TransferEvent

typealias WaitingState = Event.WaitingState

/** FirmwareDownloadLambda: getting the app download ready, and handing it to the installer. */
typealias LogTimeEvent = Event.PreparingEvent

typealias LogDoneEvent = Event.StartEvent
