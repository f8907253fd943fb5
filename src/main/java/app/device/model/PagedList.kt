package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.debuglog.Utils as ModelText
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * A page of items, parcelable via [CREATOR].
 *
 * @param T any [Parcelable] [Item] type contained in the page
 * @property items list of items on this page
 */
class PagedList<T>(
    val pageIndex: Int,
    val pageSize: Int,
    val items: List<T>
) : BaseFix() where T : Parcelable, T : Item {

    /** Number of items whose [Item.isVisible] is true. */
    fun countVisible(): Int = items.filter { it.isVisible }.size

    override fun describeContents(): Int = 0

    /**
     * Compares page index, page size, and item list for value equality.
     *
     * @param other any object to compare against
     * @return true if [other] is a [PagedList] with identical field values
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Generic types are erased, so pages of different item types compare equal when index,
        // size and items all match, for example two empty pages.
        if (other !is PagedList<*>) return false
        if (pageIndex != other.pageIndex) return false
        if (pageSize != other.pageSize) return false
        // List equality is order-sensitive: the same items in another order make the pages
        // unequal.
        if (items != other.items) return false
        return true
    }

    /**
     * Combines page index, page size, and item list hash codes.
     *
     * @return a hash code consistent with [equals]
     */
    override fun hashCode(): Int {
        var result = pageIndex
        result = 31 * result + pageSize
        result = 31 * result + items.hashCode()
        return result
    }

    /**
     * Returns a human-readable string including all field values.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(StringDecoder.decode(-8854703297609087939L))
        ModelText.appendIntAndDecoded(sb, pageIndex, -8854703353443662787L)
        ModelText.appendIntAndDecoded(sb, pageSize, -8854703409278237635L)
        sb.append(items)
        sb.append(')')
        return sb.toString()
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<PagedList<*>>(10)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageIndex)
        parcel.writeInt(pageSize)
        // The count goes first so the reader knows how many items follow; an empty list writes
        // only 0. writeParcelable records each item's class, so mixed item types can be read back.
        parcel.writeInt(items.size)
        for (item in items) parcel.writeParcelable(item, flags)
    }
}
