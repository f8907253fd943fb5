package app.core

// The update-state types under the names FirmwareDownloadLambda (the app download) imports.

typealias AvailableResult = app.tracking.UpdateResult.Available

typealias Category = model.Category

typealias ErrorEvent = app.tracking.Event.ErrorEvent

/** The download's start, percent unknown yet. */
typealias StartEvent = app.tracking.Event.DownloadEvent
