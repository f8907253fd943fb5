/*
 * An immutable record of a name, a value and three boolean flags that can be passed through a
 * Parcel. Its fields are written in declaration order, and the creator object reads them back.
 */
package app.settings

import android.os.Parcel
import android.os.Parcelable
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

data class DeviceSettings(
    val name: String,
    val value: String,
    val enabled: Boolean,
    val autoConnect: Boolean,
    val notify: Boolean,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Joins decoded label strings and the field values in constructor order and closes with ')'.
     */
    override fun toString(): String =
        StringDecoder.decode(-8854955807326354371L) + name +
            StringDecoder.decode(-8854955910405569475L) + value +
            StringDecoder.decode(-8854955957650209731L) + enabled +
            StringDecoder.decode(-8854956004894849987L) + autoConnect +
            StringDecoder.decode(-8854956052139490243L) + notify + ')'

    /**
     * Booleans go in as ints, 1 or 0. The reader behind CREATOR must read the five values in this
     * same order, or every later field shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeInt(if (autoConnect) 1 else 0)
        parcel.writeInt(if (notify) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceSettings> = TypedParcelCreator(1)
    }
}
