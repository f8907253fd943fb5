/*
 * Wraps one int so it can be parceled, compared by value and printed.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.debuglog.Utils
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * Integer value model.
 */
class IntValue(val value: Int) : BaseFix() {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parcel holds just this single int.
        parcel.writeInt(value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntValue) return false
        return value == other.value
    }

    /**
     * The value itself is the hash, so IntValue(7) hashes to 7, and equal values always share a
     * hash.
     */
    override fun hashCode() = value

    /**
     * A decoded prefix, then the value and ')'.
     */
    override fun toString() = buildString {
        append(StringDecoder.decode(-8854697267475004355L))
        Utils.appendIntAndChar(this, value, ')')
    }

    companion object {
        /**
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<IntValue> = TypedParcelCreator(3)
    }
}
