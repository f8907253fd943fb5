package model

// The update phases (app.tracking.Event) under the names StatusUtils and the settings import.

typealias Event = app.tracking.Event

typealias NoOpEvent = app.tracking.Event.NoOpEvent

typealias EmptyTrigger = app.tracking.Event.CompletedEvent

typealias ErrorEvent = app.tracking.Event.ErrorEvent

typealias StartEvent = app.tracking.Event.StartEvent
