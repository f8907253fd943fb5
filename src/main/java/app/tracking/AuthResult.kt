package app.tracking

/** Outcome of an authorisation check (ErrorResult2 is its failure). */
abstract class AuthResult

/** Kind of an authorisation failure. */
enum class ErrorCode
