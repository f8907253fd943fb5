/*
 * Pairs a CommandType2 mode with an on/off flag, parceled, compared and printed as two fields.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder
import app.debuglog.Utils

/**
 * Enum flag model.
 */
class EnumFlag(
    /** Mode value. */
    val mode: CommandType2,
    /** Boolean flag. */
    val enabled: Boolean
) : BaseFix() {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The mode is written as its name string, so the parceled form depends on that name
        // staying the same.
        parcel.writeString(mode.name)
        // True becomes 1, false becomes 0.
        parcel.writeInt(if (enabled) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnumFlag) return false

        if (mode != other.mode) return false
        if (enabled != other.enabled) return false

        return true
    }

    /**
     * For example, a mode hash of h with enabled true gives 31*h plus the hash of Boolean true,
     * which is 1231.
     */
    override fun hashCode(): Int {
        var hash = mode.hashCode()
        hash = 31 * hash + enabled.hashCode()
        return hash
    }

    override fun toString() = buildString {
        append(StringDecoder.decode(-8854703589666864067L))
        append(mode)
        append(StringDecoder.decode(-8854703688451111875L))
        Utils.appendAndClose(this, enabled, ')')
    }

    companion object {
        /**
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EnumFlag> = TypedParcelCreator(4)
    }
}
