/*
 * Builds several device, location and display model objects from a Parcel through one
 * Parcelable.Creator, with the integer kind choosing both the class that createFromParcel reads
 * and the element type that newArray creates. Each branch reads fields in the exact order the
 * writer must have used, and some values are read inline through another creator, such as the
 * DeviceInfo inside TrackedLocation. Both methods throw IllegalArgumentException for a kind
 * outside 1..14, and unchecked casts hand back the built object or array as T.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable
import app.device.model.CommandType2
import app.device.model.DeviceInfo
import app.device.model.DisplayConfig
import app.device.model.EnumFlag
import app.device.model.IntTriple
import app.device.model.IntValue
import app.device.model.MarkerStyle
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.ParcelableIntPair
import app.device.model.PathStyle
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import app.settings.DeviceSettings

/**
 * Parcelable.Creator shared by several classes; [kind] selects which class
 * is read from the parcel and which array type is created.
 * [T] is the class of that kind.
 */
@Suppress("UNCHECKED_CAST")
class TypedParcelCreator<T>(@JvmField val kind: Int) : Parcelable.Creator<T> {
    /**
     * JVM arrays are covariant, so each typed array can be returned as Array<T?> while keeping
     * its real element type for callers such as createTypedArray. Any kind outside 1..14 throws.
     */
    override fun newArray(size: Int): Array<T?> = when (kind) {
        1 -> Array<DeviceSettings?>(size) { null }
        2 -> Array<DeviceInfo?>(size) { null }
        3 -> Array<IntValue?>(size) { null }
        4 -> Array<EnumFlag?>(size) { null }
        5 -> Array<NullCommand?>(size) { null }
        6 -> Array<DisplayConfig?>(size) { null }
        7 -> Array<IntTriple?>(size) { null }
        8 -> Array<TrackedLocation?>(size) { null }
        9 -> Array<Size2?>(size) { null }
        // PagedList is star-projected because erasure leaves a single runtime class whatever its
        // element type.
        10 -> Array<PagedList<*>?>(size) { null }
        11 -> Array<PathStyle?>(size) { null }
        12 -> Array<MarkerStyle?>(size) { null }
        13 -> Array<TrackSeries?>(size) { null }
        14 -> Array<ParcelableIntPair?>(size) { null }
        else -> throw IllegalArgumentException("kind $kind")
    } as Array<T?>

    /**
     * The suppression covers readParcelable with a ClassLoader argument, the overload deprecated
     * since API 33, used in kind 10.
     */
    @Suppress("DEPRECATION")
    override fun createFromParcel(source: Parcel): T = when (kind) {
        // readString()!! makes name and value required, so a null string throws
        // NullPointerException; the booleans travel as ints, where any non-zero value is true,
        // e.g. 2 reads as true.
        1 -> DeviceSettings(
            name = source.readString()!!,
            value = source.readString()!!,
            enabled = source.readInt() != 0,
            autoConnect = source.readInt() != 0,
            notify = source.readInt() != 0,
        )
        // Only title and summary are required; the four later strings may be null.
        2 -> DeviceInfo(
            title = source.readString()!!,
            summary = source.readString()!!,
            detail = source.readString(),
            note = source.readString(),
            extra = source.readString(),
            tag = source.readString(),
        )
        3 -> IntValue(
            value = source.readInt(),
        )
        // mode travels as the enum constant's name, and valueOf throws IllegalArgumentException
        // for a name with no matching constant.
        4 -> EnumFlag(
            mode = CommandType2.valueOf(source.readString()!!),
            enabled = source.readInt() != 0,
        )
        5 -> {
            // The int is read and discarded only to move past what the writer put for this kind;
            // the same NullCommand value is returned each time.
            source.readInt()
            NullCommand
        }
        // Floats and ints are both four bytes here, so a swapped readFloat and readInt would not
        // fail but would reinterpret the bits.
        6 -> DisplayConfig(
            id = source.readInt(),
            scaleX = source.readFloat(),
            scaleY = source.readFloat(),
            align = source.readInt(),
            visible = source.readInt() != 0,
            enabled = source.readInt() != 0,
            style = source.readInt(),
            offsetX = source.readFloat(),
            offsetY = source.readFloat(),
            marginLeft = source.readInt(),
            marginTop = source.readInt(),
            padding = source.readInt(),
        )
        7 -> IntTriple(
            first = source.readInt(),
            second = source.readInt(),
            third = source.readInt(),
        )
        // Three enum names go through valueOf, and payload is read inline by DeviceInfo.CREATOR,
        // so its fields sit between kind and index in the stream.
        8 -> TrackedLocation(
            latitude = source.readDouble(),
            longitude = source.readDouble(),
            accuracy = source.readFloat(),
            bearing = source.readFloat(),
            speed = source.readFloat(),
            time = source.readLong(),
            mock = source.readInt() != 0,
            source = FixMode.valueOf(source.readString()!!),
            distance = source.readFloat(),
            status = ActiveState.valueOf(source.readString()!!),
            satellites = source.readInt(),
            kind = ConnectionType.valueOf(source.readString()!!),
            payload = DeviceInfo.CREATOR.createFromParcel(source),
            index = source.readInt(),
            active = source.readInt() != 0,
        )
        9 -> Size2(
            width = source.readInt(),
            height = source.readInt(),
        )
        10 -> PagedList(
            pageIndex = source.readInt(),
            pageSize = source.readInt(),
            // Entries are MarkerStyle or PathStyle; the element type is erased, so the cast checks
            // nothing and the list keeps whichever was written.
            items = source.readInt().let { count ->
                ArrayList<Parcelable?>(count).also { l ->
                    repeat(count) {
                        // Each element relies on the class name that readParcelable expects before
                        // it; a count of 0 gives an empty list, and a negative count throws from
                        // the ArrayList constructor.
                        l.add(source.readParcelable<Parcelable>(PagedList::class.java.classLoader))
                    }
                }
            } as List<MarkerStyle>,
        )
        11 -> {
            // The two strings come before the int in the parcel but after it in the constructor,
            // hence the locals; the !! makes both strings required.
            val first = source.readString()
            val second = source.readString()
            PathStyle(source.readInt(), first!!, second!!)
        }
        12 -> {
            // Same layout as PathStyle: two required strings, then the int passed first.
            val first = source.readString()
            val second = source.readString()
            MarkerStyle(source.readInt(), first!!, second!!)
        }
        // values is a count followed by that many ints, boxed into an ArrayList of Number; a
        // negative count throws from the ArrayList constructor.
        13 -> TrackSeries(
            mode = source.readInt(),
            startTime = source.readLong(),
            endTime = source.readLong(),
            pausedTime = source.readLong(),
            elapsedTime = source.readLong(),
            values = source.readInt().let { count ->
                ArrayList<Number>(count).also { l -> repeat(count) { l.add(source.readInt()) } }
            },
        )
        14 -> ParcelableIntPair(
            primary = source.readInt(),
            secondary = source.readInt(),
        )
        else -> throw IllegalArgumentException("kind $kind")
    } as T
}
