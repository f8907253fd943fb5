package model

/** Why a diagnostics log upload failed (StatusUtils.describeError): the first-commit Status family, in describeError's order. */
typealias UploadResult = app.tracking.Status

val NoInternet get() = app.tracking.SimpleStatus.ON

typealias ServerErrorResult = app.tracking.ServerState

val DeviceNotRegistered get() = app.tracking.SimpleStatus.OFF

val NoModuleSerial get() = app.tracking.SimpleStatus.IDLE

val FileNotFound get() = app.tracking.SimpleStatus.BUSY

val DiagnosticsNotAllowed get() = app.tracking.SimpleStatus.ERROR

val SendFailed get() = app.tracking.SimpleStatus.DONE
