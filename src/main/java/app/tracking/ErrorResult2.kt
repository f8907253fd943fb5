/*
 * Holds an error result's label, count, mode, optional limit and flags.
 */
package app.tracking

data class ErrorResult2(val label: String, val count: Int, val mode: ErrorCode, val limit: Int? = null, val flags: Int = 0) : AuthResult()
