/*
 * Value type describing the phone app and device that supplied the evidence. Equality compares all
 * eight fields by value. hashCode and toString also include a fixed paired flag that is always
 * true, so it never makes two instances differ.
 */
package app.phone

class SourceInfo(
    val source: ObservationSource,
    val app: String?,
    val model: String?,
    val sdk: Int?,
    val gnssHw: String?,
    val l5: Boolean?,
    val agc: Boolean?,
    val fused: Boolean?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SourceInfo) return false
        return source == other.source &&
            app == other.app &&
            model == other.model &&
            sdk == other.sdk &&
            gnssHw == other.gnssHw &&
            l5 == other.l5 &&
            agc == other.agc &&
            fused == other.fused
    }

    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + (app?.hashCode() ?: 0)
        result = 31 * result + (model?.hashCode() ?: 0)
        // A non-null sdk serves as its own hash, and null adds 0.
        result = 31 * result + (sdk ?: 0)
        result = 31 * result + (gnssHw?.hashCode() ?: 0)
        result = 31 * result + (l5?.hashCode() ?: 0)
        result = 31 * result + (agc?.hashCode() ?: 0)
        result = 31 * result + (fused?.hashCode() ?: 0)
        // 1231 is the hash Java gives a true Boolean, so this matches hashing an extra paired=true
        // field.
        result = 31 * result + 1231  // paired
        return result
    }

    override fun toString(): String {
        return "SourceInfo(source=$source, app=$app, model=$model, sdk=$sdk, " +
               "gnssHw=$gnssHw, l5=$l5, agc=$agc, fused=$fused, paired=true)"
    }
}
