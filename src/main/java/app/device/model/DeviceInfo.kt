/*
 * Holds six text fields describing a device and makes them parcelable, comparable and printable,
 * with parceling, equals and hashCode all covering the same six fields in declaration order.
 */
package app.device.model

import android.os.Parcel
import android.os.Parcelable
import app.debuglog.Utils
import app.parcel.TypedParcelCreator
import app.strings.StringDecoder

/**
 * Device information model.
 */
class DeviceInfo(
    /** Device title. */
    var title: String,
    /** Device summary. */
    var summary: String,
    /** Device details. */
    var detail: String?,
    /** Device notes. */
    var note: String?,
    /** Device extra data. */
    var extra: String?,
    /** Device tag. */
    var tag: String?
) : BaseFix() {

    /**
     * For callers that only have a title and summary; detail, note, extra and tag start as null.
     */
    constructor(title: String, summary: String) : this(title, summary, null, null, null, null)

    override fun describeContents() = 0

    /**
     * Fields are written in declaration order, and whatever reads this parcel has to take them
     * back in the same order; the four nullable fields are passed to writeString as they are.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeString(detail)
        parcel.writeString(note)
        parcel.writeString(extra)
        parcel.writeString(tag)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceInfo) return false

        if (title != other.title) return false
        if (summary != other.summary) return false
        if (detail != other.detail) return false
        if (note != other.note) return false
        if (extra != other.extra) return false
        if (tag != other.tag) return false

        return true
    }

    /**
     * Combines every field with the factor 31, and a null field adds 0. Because the fields are
     * var, changing one after the object is stored in a hash-based collection changes its hash,
     * and the collection will no longer find it.
     */
    override fun hashCode(): Int {
        var hash = title.hashCode()
        hash = 31 * hash + summary.hashCode()
        hash = 31 * hash + (detail?.hashCode() ?: 0)
        hash = 31 * hash + (note?.hashCode() ?: 0)
        hash = 31 * hash + (extra?.hashCode() ?: 0)
        hash = 31 * hash + (tag?.hashCode() ?: 0)
        return hash
    }

    /**
     * Starts with a decoded prefix, then passes each field with its own encoded constant to helper
     * calls, ending with tag and a closing ')'.
     */
    override fun toString() = buildString {
        append(StringDecoder.decode(-8854704148012612547L))
        Utils.appendStringAndDecoded(this, title, -8854704212437121987L)
        Utils.appendStringAndDecoded(this, summary, -8854704263976729539L)
        Utils.appendStringAndDecoded(this, detail, -8854704358466010051L)
        Utils.appendStringAndDecoded(this, note, -8854704448660323267L)
        Utils.appendStringAndDecoded(this, extra, -8854704504494898115L)
        Utils.appendAndClose(this, tag, ')')
    }

    companion object {
        /**
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DeviceInfo> = TypedParcelCreator(2)
    }
}
