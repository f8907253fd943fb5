/*
 * Carries twelve layout values for one display entry: scales and offsets as floats, flags as
 * booleans, and id, alignment, style, margins and padding as ints. The same fields are parceled,
 * compared and hashed in the same declaration order, and toString prints them with labels.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.debuglog.Utils
import app.parcel.TypedParcelCreator
import app.setup.BooleanToString
import app.strings.StringDecoder

/**
 * Display configuration model.
 */
class DisplayConfig(
    /** Config ID. */
    val id: Int,
    /** X scale factor. */
    val scaleX: Float,
    /** Y scale factor. */
    val scaleY: Float,
    /** Alignment value. */
    val align: Int,
    /** Visibility flag. */
    val visible: Boolean,
    /** Enabled flag. */
    val enabled: Boolean,
    /** Style index. */
    val style: Int,
    /** X offset. */
    val offsetX: Float,
    /** Y offset. */
    val offsetY: Float,
    /** Left margin value. */
    val marginLeft: Int,
    /** Top margin value. */
    val marginTop: Int,
    /** Padding value. */
    val padding: Int
) : BaseFix() {

    override fun describeContents() = 0

    /**
     * Writes in declaration order (int, float, float, int and so on), so a reader has to consume
     * values in exactly this sequence or every later value shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeFloat(scaleX)
        parcel.writeFloat(scaleY)
        parcel.writeInt(align)
        // Both flags are stored as int 1 for true and 0 for false.
        parcel.writeInt(if (visible) 1 else 0)
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeInt(style)
        parcel.writeFloat(offsetX)
        parcel.writeFloat(offsetY)
        parcel.writeInt(marginLeft)
        parcel.writeInt(marginTop)
        parcel.writeInt(padding)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisplayConfig) return false

        if (id != other.id) return false
        // Floats are compared with compareTo rather than ==, which gives a total order. Two NaN
        // values count as equal, while 0.0f and -0.0f count as different, matching Float.hashCode
        // used below.
        if (scaleX.compareTo(other.scaleX) != 0) return false
        if (scaleY.compareTo(other.scaleY) != 0) return false
        if (align != other.align) return false
        if (visible != other.visible) return false
        if (enabled != other.enabled) return false
        if (style != other.style) return false
        if (offsetX.compareTo(other.offsetX) != 0) return false
        if (offsetY.compareTo(other.offsetY) != 0) return false
        if (marginLeft != other.marginLeft) return false
        if (marginTop != other.marginTop) return false
        return padding == other.padding
    }

    /**
     * Int fields are mixed in directly, and floats and booleans through their hashCode; the
     * arithmetic wraps on overflow.
     */
    override fun hashCode(): Int {
        var hash = id
        hash = 31 * hash + scaleX.hashCode()
        hash = 31 * hash + scaleY.hashCode()
        hash = 31 * hash + align
        hash = 31 * hash + visible.hashCode()
        hash = 31 * hash + enabled.hashCode()
        hash = 31 * hash + style
        hash = 31 * hash + offsetX.hashCode()
        hash = 31 * hash + offsetY.hashCode()
        hash = 31 * hash + marginLeft
        hash = 31 * hash + marginTop
        hash = 31 * hash + padding
        return hash
    }

    /**
     * Labels come from decoded constants; padding is the last field, and the text ends with ')'.
     */
    override fun toString() = buildString {
        append(StringDecoder.decode(-8854698083518790595L))
        Utils.appendIntAndDecoded(this, id, -8854698139353365443L)
        Utils.appendFloatAndDecoded(this, scaleX, -8854698225252711363L)
        Utils.appendFloatAndDecoded(this, scaleY, -8854698306857089987L)
        Utils.appendIntAndDecoded(this, align, -8854698354101730243L)
        BooleanToString.appendBooleanAndDecoded(this, visible, -8854698422821206979L)
        BooleanToString.appendBooleanAndDecoded(this, enabled, -8854698500130618307L)
        Utils.appendIntAndDecoded(this, style, -8854698560260160451L)
        Utils.appendFloatAndDecoded(this, offsetX, -8854698598914866115L)
        Utils.appendFloatAndDecoded(this, offsetY, -8854698646159506371L)
        Utils.appendIntAndDecoded(this, marginLeft, -8854698697699113923L)
        Utils.appendIntAndDecoded(this, marginTop, -8854698749238721475L)
        Utils.appendIntAndChar(this, padding, ')')
    }

    /**
     * Creator the platform uses to rebuild instances from a parcel.
     */
    companion object {
        /**
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DisplayConfig> = TypedParcelCreator(6)
    }
}
