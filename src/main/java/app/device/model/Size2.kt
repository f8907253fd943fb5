package app.device.model

import android.os.Parcel
import app.debuglog.Utils as ModelText
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * A width and height pair.
 *
 * @property width the width value
 * @property height the height value
 */
class Size2(
    val width: Int,
    val height: Int
) : BaseFix() {
    /**
     * Compares by width and height.
     *
     * @param other any object to compare against
     * @return true if [other] is a [Size2] with the same width and height
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Size2) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    /**
     * Combines width and height into a single hash code.
     *
     * @return `width * 31 + height`
     */
    override fun hashCode(): Int {
        // Example: width 3 and height 4 give 3 * 31 + 4 = 97, while width 4 and height 3 give 127,
        // so the order matters.
        var result = width
        result = 31 * result + height
        return result
    }

    /**
     * Returns a human-readable string representing this size.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(StringDecoder.decode(-8854702125083016131L))
        ModelText.appendIntAndDecoded(sb, width, -8854702176622623683L)
        return ModelText.appendIntAndClose(sb, height, ')')
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<Size2>(9)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Width is written before height, and the reading side must follow the same order.
        parcel.writeInt(width)
        parcel.writeInt(height)
    }
}
