/*
 * Represents a failed evaluation outcome that carries a reason string. Two failures are equal
 * exactly when their reasons match, and they hash by that reason alone.
 */
package app.sources

import evaluation.EvalResult

class FailResult(val reason: String) : EvalResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailResult) return false
        if (reason != other.reason) return false
        return true
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }

    override fun toString(): String {
        return "Fail(reason=$reason)"
    }
}
