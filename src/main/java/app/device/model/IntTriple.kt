/*
 * Holds three ints that are parceled, compared and hashed in the order first, second, third.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.debuglog.Utils
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * Integer triple model.
 */
class IntTriple(
    val first: Int,
    val second: Int,
    val third: Int
) : BaseFix() {

    override fun describeContents() = 0

    /**
     * A reader must take the three ints back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(first)
        parcel.writeInt(second)
        parcel.writeInt(third)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntTriple) return false

        if (first != other.first) return false
        if (second != other.second) return false
        return third == other.third
    }

    /**
     * Example: (1, 2, 3) gives 1, then 31*1+2 = 33, then 31*33+3 = 1026. Order matters, so (3, 2,
     * 1) gives 3, then 95, then 2946.
     */
    override fun hashCode(): Int {
        var hash = first
        hash = 31 * hash + second
        hash = 31 * hash + third
        return hash
    }

    /**
     * Prints a decoded prefix, then the first two values through helpers with encoded constants,
     * and closes the third value with ')'.
     */
    override fun toString() = buildString {
        append(StringDecoder.decode(-8854701850205109187L))
        Utils.appendIntAndDecoded(this, first, -8854701906039684035L)
        Utils.appendIntAndDecoded(this, second, -8854701936104455107L)
        Utils.appendIntAndChar(this, third, ')')
    }

    companion object {
        /**
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<IntTriple> = TypedParcelCreator(7)
    }
}
