package app.tracking

// The update-state names this package's files use for the check results (UpdateResult), the
// categories (model.Category; FirmwareDownloader calls it EventSource) and the failure reasons.

typealias CheckingState = UpdateResult.Checking

typealias UpToDateState = UpdateResult.UpToDate

typealias UpdateAvailable = UpdateResult.Available

typealias ErrorState = UpdateResult.Error

typealias Category = model.Category

typealias EventSource = model.Category

typealias ErrorReason = model.ErrorReason
