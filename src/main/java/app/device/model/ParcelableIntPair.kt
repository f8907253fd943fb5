/*
 * Parcelable value holding two Ints, written to a parcel as primary then secondary, with CREATOR
 * built from TypedParcelCreator(14) and equality over both values.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

class ParcelableIntPair(
    val primary: Int,
    val secondary: Int,
) : BaseFix() {
    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
        // The write order is the parcel layout: whatever reads it back must take primary first,
        // then secondary.
        parcel.writeInt(primary)
        parcel.writeInt(secondary)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelableIntPair> =
            TypedParcelCreator(14)
    }

    override fun toString(): String =
        buildString {
            append(StringDecoder.decode(-8854702438615628739L))
            append(primary)
            append(StringDecoder.decode(-8854702498745170883L))
            append(secondary)
            append(')')
        }

    /**
     * Example: primary 2 and secondary 5 hash to 2*31 + 5 = 67.
     */
    override fun hashCode(): Int = primary * 31 + secondary

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParcelableIntPair) return false
        if (primary != other.primary) return false
        if (secondary != other.secondary) return false
        return true
    }
}
