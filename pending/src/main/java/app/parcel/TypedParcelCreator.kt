package app.parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.badge.BadgeParams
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
import app.device.types.ActiveState
import app.device.types.ConnectionType
import app.device.types.FixMode
import app.intent.IntentResult
import app.intent.SenderIntentRequest
import app.parcel.holder.ParcelBackedEntry
import app.parcel.holder.ParcelBackedHolder
import app.parcel.item.ParcelBackedState
import app.parcel.item.ParcelableContainer
import app.parcel.item.ParcelableGroup
import app.parcel.item.ParcelableItem
import app.parcel.item.SimpleParcelItem
import app.settings.DeviceSettings
import app.value.ValueBundle
import app.view.ViewStateSaver
import com.google.android.material.datepicker.b_2
import com.google.android.material.datepicker.d_2
import com.google.android.material.datepicker.n_2
import java.util.Locale

/**
 * Parcelable.Creator shared by several classes; [kind] selects which class
 * is read from the parcel and which array type is created.
 */
class TypedParcelCreator(@JvmField val kind: Int) : Parcelable.Creator<Any> {
    /**
     * JVM arrays are covariant, so each typed array can be returned as Array<Any?> while keeping
     * its real element type for callers such as createTypedArray. Any kind outside 0..28,
     * negatives included, falls to the else branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> = when (kind) {
        0 -> Array<ScaleResult?>(size) { null }
        1 -> Array<DeviceSettings?>(size) { null }
        2 -> Array<DeviceInfo?>(size) { null }
        3 -> Array<IntValue?>(size) { null }
        4 -> Array<EnumFlag?>(size) { null }
        5 -> Array<NullCommand?>(size) { null }
        6 -> Array<DisplayConfig?>(size) { null }
        7 -> Array<IntTriple?>(size) { null }
        8 -> Array<TrackedLocation?>(size) { null }
        9 -> Array<Size2?>(size) { null }
        10 -> Array<PagedList?>(size) { null }
        11 -> Array<PathStyle?>(size) { null }
        12 -> Array<MarkerStyle?>(size) { null }
        13 -> Array<TrackSeries?>(size) { null }
        14 -> Array<ParcelableIntPair?>(size) { null }
        15 -> Array<BadgeParams?>(size) { null }
        16 -> Array<ViewStateSaver?>(size) { null }
        17 -> Array<ValueBundle?>(size) { null }
        18 -> Array<ParcelableItem?>(size) { null }
        19 -> Array<ParcelableGroup?>(size) { null }
        20 -> Array<SimpleParcelItem?>(size) { null }
        21 -> Array<ParcelableContainer?>(size) { null }
        22 -> Array<ParcelBackedState?>(size) { null }
        23 -> Array<b_2?>(size) { null }
        24 -> Array<d_2?>(size) { null }
        25 -> Array<n_2?>(size) { null }
        26 -> Array<IntentResult?>(size) { null }
        27 -> Array<SenderIntentRequest?>(size) { null }
        28 -> Array<ParcelBackedHolder?>(size) { null }
        else -> Array<ParcelBackedEntry?>(size) { null }
    } as Array<Any?>

    /**
     * Covers the ClassLoader-based readParcelable and readSerializable overloads, which newer API
     * levels deprecate in favour of typed ones.
     */
    @Suppress("DEPRECATION")
    override fun createFromParcel(source: Parcel): Any = when (kind) {
        // The defaults are overwritten at once; only tag keeps its null when the int flag after
        // the floats is anything but 1.
        0 -> ScaleResult().also {
            it.scaleY = 0.0f
            it.tag = null
            it.scaleX = 0.0f
            it.scaleX = source.readFloat()
            it.scaleY = source.readFloat()
            if (source.readInt() == 1) {
                it.tag = source.readParcelable<Parcelable>(Any::class.java.classLoader)
            }
        }
        // Reads must follow the writer's order exactly; each boolean travels as an int, and any
        // nonzero value means true.
        1 -> DeviceSettings(
            selection = source.readString(),
            sampling = source.readString(),
            color = source.readInt() != 0,
            friendlyName5delay = source.readInt() != 0,
            historyLimit = source.readInt() != 0,
        )
        2 -> DeviceInfo(
            x = source.readString(),
            dist = source.readString(),
            time = source.readString(),
            power = source.readString(),
            level = source.readString(),
            origin = source.readString(),
        )
        3 -> IntValue(
            slot = source.readInt(),
        )
        // valueOf throws if the name is unknown, and the !! throws if a null string was written.
        4 -> EnumFlag(
            type = CommandType2.valueOf(source.readString()!!),
            action = source.readInt() != 0,
        )
        // One int is consumed and discarded so the read position stays aligned; the shared object
        // is returned.
        5 -> {
            source.readInt()
            NullCommand
        }
        6 -> DisplayConfig(
            color = source.readInt(),
            at = source.readFloat(),
            at2 = source.readFloat(),
            scale = source.readInt(),
            init = source.readInt() != 0,
            startPos = source.readInt() != 0,
            type = source.readInt(),
            value = source.readFloat(),
            value2 = source.readFloat(),
            value3 = source.readInt(),
            value4 = source.readInt(),
            x = source.readInt(),
        )
        7 -> IntTriple(
            id = source.readInt(),
            speedAlpha256 = source.readInt(),
            t = source.readInt(),
        )
        // DeviceInfo is read inline through its CREATOR with no null marker, so the writer must
        // always write it, and at this exact position.
        8 -> TrackedLocation(
            lat = source.readDouble(),
            lng = source.readDouble(),
            value = source.readFloat(),
            x = source.readFloat(),
            y = source.readFloat(),
            time = source.readLong(),
            inCache = source.readInt() != 0,
            mode = FixMode.valueOf(source.readString()!!),
            at = source.readFloat(),
            x2 = ActiveState.valueOf(source.readString()!!),
            value2 = source.readInt(),
            mode2 = ConnectionType.valueOf(source.readString()!!),
            origin = DeviceInfo.CREATOR.createFromParcel(source) as DeviceInfo,
            power = source.readInt(),
            history = source.readInt() != 0,
        )
        9 -> Size2(
            addr = source.readInt(),
            mtu = source.readInt(),
        )
        // slotCount is a separate field; the list length is the next int. For example, 3 reads
        // three parcelables. A negative count makes the ArrayList constructor throw.
        10 -> PagedList(
            index = source.readInt(),
            slotCount = source.readInt(),
            slots = source.readInt().let { count ->
                ArrayList<Parcelable?>(count).also { l ->
                    repeat(count) {
                        l.add(source.readParcelable<Parcelable>(PagedList::class.java.classLoader))
                    }
                }
            },
        )
        // Both strings are read before the int even though the constructor takes the int first, so
        // the locals fix the read order.
        11 -> {
            val first = source.readString()
            val second = source.readString()
            PathStyle(source.readInt(), first, second)
        }
        // Same read order as the PathStyle branch: two strings, then the int.
        12 -> {
            val first = source.readString()
            val second = source.readString()
            MarkerStyle(source.readInt(), first, second)
        }
        13 -> TrackSeries(
            at = source.readInt(),
            baseTime = source.readLong(),
            range = source.readLong(),
            startTime = source.readLong(),
            endTime = source.readLong(),
            history = source.readInt().let { count ->
                ArrayList<Int>(count).also { l -> repeat(count) { l.add(source.readInt()) } }
            },
        )
        14 -> ParcelableIntPair(
            start = source.readInt(),
            end = source.readInt(),
        )
        // Every preset value here is replaced by a later read; the presets only matter if a read
        // below throws.
        15 -> BadgeParams(0).also {
            it.maxAlpha = 255
            it.baseLabelSize = -2
            it.new = -2
            it.dynamic = -2
            it.boolInt = true
            it.width = source.readInt()
            // Each nullable field is read as a boxed Serializable; a value of another type fails
            // the cast with ClassCastException.
            it.boost = source.readSerializable() as Int?
            it.subLabel = source.readSerializable() as Int?
            it.tagText = source.readSerializable() as Int?
            it.held = source.readSerializable() as Int?
            it.hard = source.readSerializable() as Int?
            it.pickSelector = source.readSerializable() as Int?
            it.pickSampler = source.readSerializable() as Int?
            it.maxAlpha = source.readInt()
            it.unitLabel = source.readString()
            it.baseLabelSize = source.readInt()
            it.new = source.readInt()
            it.dynamic = source.readInt()
            it.applyPreferences = source.readString()
            it.displayCase = source.readString()
            it.compactCount = source.readInt()
            it.wallOffset = source.readSerializable() as Int?
            it.valueInterval = source.readSerializable() as Int?
            it.customBackground = source.readSerializable() as Int?
            it.customBorder = source.readSerializable() as Int?
            it.badgeGravity = source.readSerializable() as Int?
            it.maxCharacterCount = source.readSerializable() as Int?
            it.badgeRadius = source.readSerializable() as Int?
            it.alpha = source.readSerializable() as Int?
            it.extraOffset = source.readSerializable() as Int?
            it.extraOffset2 = source.readSerializable() as Int?
            it.boolInt = source.readSerializable() as Boolean?
            it.locale = source.readSerializable() as Locale?
            it.visible = source.readSerializable() as Boolean?
        }
        // The constructor consumes its own fields first, so skip must be the last value the writer
        // wrote.
        16 -> ViewStateSaver(source).also { it.skip = source.readInt() }
        // readValue may return null, which is kept as a null Int.
        17 -> ValueBundle(source).also { it.received = source.readValue(ValueBundle::class.java.classLoader) as Int? }
        18 -> ParcelableItem(source)
        19 -> ParcelableGroup(source)
        20 -> SimpleParcelItem().also {
            it.title = source.readString()
            it.value = source.readInt()
        }
        // The resets are overwritten below; createStringArrayList and the typed-array reads return
        // null when a null list was written, so these fields may end up null.
        21 -> ParcelableContainer().also {
            it.selectedKey = null
            it.stateKeys = ArrayList()
            it.groups = ArrayList()
            it.primaryKeys = source.createStringArrayList()
            it.secondaryKeys = source.createStringArrayList()
            it.items = source.createTypedArray(ParcelableItem.CREATOR)
            it.itemIndex = source.readInt()
            it.selectedKey = source.readString()
            it.stateKeys = source.createStringArrayList()
            it.groups = source.createTypedArrayList(ParcelableGroup.CREATOR)
            it.entries = source.createTypedArrayList(SimpleParcelItem.CREATOR)
        }
        22 -> ParcelBackedState(source)
        // Reads come in the order start, end, openAt, validator, while the constructor takes
        // validator before openAt.
        23 -> {
            val start = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val end = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val openAt = source.readParcelable<n_2>(n_2::class.java.classLoader)
            val validator = source.readParcelable<d_2>(d_2::class.java.classLoader)
            b_2(start, end, validator, openAt, source.readInt())
        }
        24 -> d_2(source.readLong())
        25 -> n_2.d(source.readInt(), source.readInt())
        // The int before the Intent is a presence flag: 0 means no Intent follows and data is
        // null.
        26 -> IntentResult(
            resultCode = source.readInt(),
            data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source),
        )
        // A null sender in the parcel throws NullPointerException here; fillInIntent may be null.
        27 -> SenderIntentRequest(
            sender = source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
            fillInIntent = source.readParcelable<Intent>(Intent::class.java.classLoader),
            flagsMask = source.readInt(),
            flagsValues = source.readInt(),
        )
        28 -> ParcelBackedHolder(source)
        else -> ParcelBackedEntry(source)
    }
}
