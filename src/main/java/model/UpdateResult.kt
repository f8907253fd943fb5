package model

// The check results (app.tracking.UpdateResult) under the names StatusUtils imports.

typealias UpdateResult = app.tracking.UpdateResult

typealias IdleResult = app.tracking.UpdateResult.Idle

typealias UnknownResult = app.tracking.UpdateResult.Unknown

enum class Category { APP, FIRMWARE }

/** Why a check failed; StatusUtils.describeUpdateError labels them in this order. */
enum class ErrorReason { NETWORK, SERVER, PARSE, CONTEXT_UNAVAILABLE, UNKNOWN }
