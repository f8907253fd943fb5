package app.device.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder
import app.debuglog.Utils
import app.debuglog.Utils as ModelText

/**
 * A display entry with an id, a style code and a priority; [isVisible] and
 * [color] are derived from the code when the entry is created.
 *
 * @property id identifier of this entry
 * @property colorName code from which [color] and [isVisible] are derived
 * @property priority priority value of this entry
 */
class MarkerStyle(
    override val priority: Int,
    override val id: String,
    val colorName: String
) : Parcelable, Item {
    /**
     * Three style codes hide an entry; every other code, unknown ones included, leaves it visible.
     * Computing this once is consistent because colorName cannot change.
     */
    private val visible: Boolean =
        colorName != StringDecoder.decode(-8854701184485178307L) &&
            colorName != StringDecoder.decode(-8854701193075112899L) &&
            colorName != StringDecoder.decode(-8854701201665047491L)

    override val isVisible: Boolean get() = visible

    /**
     * Matching is exact and case-sensitive, first match wins, and an unlisted code falls back to
     * white. Besides Color.GREEN, three codes get greens with green channel 200, 100 and 150.
     */
    override val color: Int =
        when (colorName) {
            StringDecoder.decode(-8854701253204655043L) -> Color.BLUE
            StringDecoder.decode(-8854701210254982083L) -> Color.argb(255, 0, 200, 0)
            StringDecoder.decode(-8854701218844916675L) -> Color.YELLOW
            StringDecoder.decode(-8854701261794589635L) -> Color.argb(255, 0, 100, 0)
            StringDecoder.decode(-8854701270384524227L) -> Color.CYAN
            StringDecoder.decode(-8854701227434851267L) -> Color.GREEN
            StringDecoder.decode(-8854701236024785859L) -> Color.argb(255, 0, 150, 0)
            StringDecoder.decode(-8854701244614720451L) -> Color.GRAY
            else -> Color.WHITE
        }

    /**
     * Compares by id, color code, and priority.
     *
     * @param other any object to compare against
     * @return true if [other] is a [MarkerStyle] with the same field values
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkerStyle) return false
        if (id != other.id) return false
        if (colorName != other.colorName) return false
        if (priority != other.priority) return false
        return true
    }

    /**
     * Combines all fields into a single hash code.
     *
     * @return a hash code consistent with [equals]
     */
    override fun hashCode(): Int {
        // Folds id, then colorName, then priority, the fields equals compares.
        var result = id.hashCode() * 31
        result = Utils.hashString(colorName, result, 31)
        result += priority
        return result
    }

    /**
     * Returns a human-readable string representing all fields.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(StringDecoder.decode(-8854701343398968259L))
        ModelText.appendStringAndDecoded(sb, id, -8854701420708379587L)
        ModelText.appendStringAndDecoded(sb, colorName, -8854701463658052547L)
        return ModelText.appendIntAndClose(sb, priority, ')')
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<MarkerStyle>(12)
    }

    override fun describeContents(): Int = 0

    /**
     * Written as id, colorName, priority, not the constructor order priority, id, colorName; the
     * reading side must follow this write order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(colorName)
        parcel.writeInt(priority)
    }
}
