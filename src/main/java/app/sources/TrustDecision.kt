/*
 * Carries the outcome of one check: a TrustState, whether GPS should be used, a numeric suspicion,
 * a list of reasons, an accuracy baseline in metres, and the initCanHold and anchorSafe flags. It
 * is an immutable value whose equality and hashing span all seven fields.
 */
package app.sources

class TrustDecision(
    val state: TrustState,
    val useGps: Boolean,
    val suspicion: Double,
    val reasons: List<Any?>,
    val accuracyBaselineM: Float,
    val initCanHold: Boolean,
    val anchorSafe: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrustDecision) return false
        if (state != other.state) return false
        if (useGps != other.useGps) return false
        // compareTo is used so that a NaN suspicion still equals itself, in agreement with
        // Double.hashCode.
        if (suspicion.compareTo(other.suspicion) != 0) return false
        // List equality is element-wise and order-sensitive, so the same reasons in a different
        // order make two decisions unequal.
        if (reasons != other.reasons) return false
        if (accuracyBaselineM.compareTo(other.accuracyBaselineM) != 0) return false
        if (initCanHold != other.initCanHold) return false
        if (anchorSafe != other.anchorSafe) return false
        return true
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + useGps.hashCode()
        result = 31 * result + suspicion.hashCode()
        result = 31 * result + reasons.hashCode()
        result = 31 * result + accuracyBaselineM.hashCode()
        result = 31 * result + initCanHold.hashCode()
        result = 31 * result + anchorSafe.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrustDecision(state=$state, useGps=$useGps, suspicion=$suspicion, reasons=$reasons, accuracyBaselineM=$accuracyBaselineM, initCanHold=$initCanHold, anchorSafe=$anchorSafe)"
    }
}
