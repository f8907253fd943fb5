/*
 * Represents a successful evaluation outcome made of a fix count, a duration in seconds and a
 * profile name. Equality covers all three fields and is consistent with hashCode.
 */
package app.sources

import evaluation.EvalResult

class PassResult(val fixes: Int, val durationSec: Double, val profile: String) : EvalResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PassResult) return false
        if (fixes != other.fixes) return false
        // compareTo treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // Double.hashCode, so equal results always hash alike.
        if (durationSec.compareTo(other.durationSec) != 0) return false
        if (profile != other.profile) return false
        return true
    }

    override fun hashCode(): Int {
        var result = fixes
        result = 31 * result + durationSec.hashCode()
        result = 31 * result + profile.hashCode()
        return result
    }

    override fun toString(): String {
        return "Pass(fixes=$fixes, durationSec=$durationSec, profile=$profile)"
    }
}
