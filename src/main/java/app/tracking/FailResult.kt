/*
 * M3Result for a failure that carries a reason and prints as Fail(reason=...).
 */
package app.tracking

data class FailResult(val reason: String) : M3Result() {
    override fun toString(): String = "Fail(reason=$reason)"
}
