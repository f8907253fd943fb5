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
class PathStyle(
    override val priority: Int,
    override val id: String,
    val colorName: String
) : Parcelable, Item {
    /**
     * Only one style code makes an entry visible; every other code is hidden, including codes that
     * get a colour below.
     */
    private val normal: Boolean = colorName == StringDecoder.decode(-8854702576054582211L)

    override val isVisible: Boolean get() = normal

    /**
     * Matching is exact and case-sensitive, and unlisted codes fall back to white; the colour is
     * fixed at construction since colorName cannot change.
     */
    override val color: Int =
        when (colorName) {
            StringDecoder.decode(-8854702601824385987L) -> Color.BLUE
            StringDecoder.decode(-8854702584644516803L) -> Color.GREEN
            StringDecoder.decode(-8854702593234451395L) -> Color.YELLOW
            else -> Color.WHITE
        }

    /**
     * Compares by id, color code, and priority.
     *
     * @param other any object to compare against
     * @return true if [other] is a [PathStyle] with the same field values
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathStyle) return false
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
        sb.append(StringDecoder.decode(-8854702674838830019L))
        ModelText.appendStringAndDecoded(sb, id, -8854702730673404867L)
        ModelText.appendStringAndDecoded(sb, colorName, -8854702773623077827L)
        return ModelText.appendIntAndClose(sb, priority, ')')
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<PathStyle>(11)
    }

    override fun describeContents(): Int = 0

    /**
     * Written as id, colorName, priority, not the constructor order; the reading side must follow
     * this write order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(colorName)
        parcel.writeInt(priority)
    }
}
