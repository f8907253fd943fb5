package app.device.model

import android.os.Parcel
import app.debuglog.Utils as ModelText
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * A series of values with a mode and four time values.
 *
 * @property mode numeric mode identifier
 * @property values values written to the parcel as ints
 */
class TrackSeries(
    val mode: Int,
    val startTime: Long,
    val endTime: Long,
    val pausedTime: Long,
    val elapsedTime: Long,
    val values: ArrayList<Number>
) : BaseFix() {
    /**
     * Compares all fields for value equality.
     *
     * @param other any object to compare against
     * @return true if [other] is a [TrackSeries] with identical field values
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackSeries) return false
        if (mode != other.mode) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (pausedTime != other.pausedTime) return false
        if (elapsedTime != other.elapsedTime) return false
        // Number equality depends on the boxed type: an Int 1 and a Long 1 are unequal, so lists
        // holding the same values as different types differ.
        if (values != other.values) return false
        return true
    }

    /**
     * Combines all field values into a single hash code.
     *
     * @return a hash code consistent with [equals]
     */
    override fun hashCode(): Int {
        var result = mode
        // Long.hashCode folds the high and low 32 bits together, so large timestamps still affect
        // the result.
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + pausedTime.hashCode()
        result = 31 * result + elapsedTime.hashCode()
        result = 31 * result + values.hashCode()
        return result
    }

    /**
     * Returns a human-readable string representing all fields.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(StringDecoder.decode(-8854697765691210691L))
        ModelText.appendIntAndDecoded(sb, mode, -8854697843000622019L)
        sb.append(startTime).append(StringDecoder.decode(-8854697877360360387L))
        sb.append(endTime).append(StringDecoder.decode(-8854697937489902531L))
        sb.append(pausedTime).append(StringDecoder.decode(-8854697980439575491L))
        sb.append(elapsedTime).append(StringDecoder.decode(-8854698010504346563L))
        sb.append(values)
        sb.append(')')
        return sb.toString()
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<TrackSeries>(13)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mode)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeLong(pausedTime)
        parcel.writeLong(elapsedTime)
        // Count first, then each value as an Int: toInt drops fractions and keeps only the low 32
        // bits of longs, so 2.7 is written as 2 and a copy rebuilt from the parcel can differ from
        // the original under equals.
        parcel.writeInt(values.size)
        for (v in values) parcel.writeInt(v.toInt())
    }
}
