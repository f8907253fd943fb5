/*
 * A single shared instance with no fields, so every reference to it is equal to every other.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * Null command model.
 */
object NullCommand : BaseFix() {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes one constant int, since the object carries no state.
        parcel.writeInt(1)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is NullCommand
    }

    /**
     * Fixed hash, consistent with equals because there is only one instance.
     */
    override fun hashCode() = 24915154

    override fun toString() = StringDecoder.decode(-8854703155875167171L)

    /** Parcelable creator. */
    @JvmField
    val CREATOR: Parcelable.Creator<NullCommand> = TypedParcelCreator(5)
}
