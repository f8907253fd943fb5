package app.device.model

import android.os.Parcel
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import app.parcel.TypedParcelCreator
import app.setup.BooleanToString
import app.strings.StringDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import app.debuglog.Utils
import app.debuglog.Utils as ModelText

/**
 * A location fix with its metadata. It gives a one-line description of the fix
 * via [formatDescription], supports field updates through [copyWith], and is
 * parcelable via [CREATOR].
 *
 * @property latitude latitude of the fix
 * @property longitude longitude of the fix
 * @property time epoch millis of the fix
 * @property source [FixMode] of the fix
 * @property status current [ActiveState]
 * @property kind [ConnectionType] that produced this fix
 * @property payload [DeviceInfo] attached to this fix
 */
class TrackedLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val bearing: Float,
    val speed: Float,
    val time: Long,
    var mock: Boolean,
    val source: FixMode,
    val distance: Float,
    val status: ActiveState,
    val satellites: Int,
    val kind: ConnectionType,
    val payload: DeviceInfo,
    val index: Int,
    var active: Boolean
) : BaseFix() {
    /**
     * Returns a copy of this fix with the specified fields replaced, all other fields
     * carried over unchanged.
     *
     * @param latitude replacement latitude
     * @param longitude replacement longitude
     * @param bearing replacement bearing
     * @param time replacement epoch milliseconds timestamp
     * @param mock replacement mock flag
     * @param source replacement [FixMode]
     * @param status replacement [ActiveState]
     * @param active replacement active flag
     * @return a new [TrackedLocation] with the specified fields replaced
     */
    fun copyWith(
        latitude: Double = this.latitude,
        longitude: Double = this.longitude,
        bearing: Float = this.bearing,
        time: Long = this.time,
        mock: Boolean = this.mock,
        source: FixMode = this.source,
        status: ActiveState = this.status,
        active: Boolean = this.active,
    ): TrackedLocation = TrackedLocation(
        latitude = latitude,
        longitude = longitude,
        accuracy = accuracy,
        bearing = bearing,
        speed = speed,
        time = time,
        mock = mock,
        source = source,
        distance = distance,
        status = status,
        satellites = satellites,
        kind = kind,
        payload = payload,
        index = index,
        active = active
    )
    /**
     * Formats this fix as a single line of text.
     *
     * @return a single-line description of this fix
     */
    fun formatDescription(): String {
        // The time is rendered in the device's current default zone, so the same fix prints
        // differently on devices set to different zones.
        val time = LocalDateTime
            .ofInstant(
                Instant.ofEpochMilli(this.time),
                TimeZone.getDefault().toZoneId()
            )
            .format(DateTimeFormatter.ofPattern(StringDecoder.decode(-8854698955397151683L)))
        // Label chosen by the declaration order of ConnectionType, and of FixMode for one of them
        val name = when (kind.ordinal) {
            0 -> StringDecoder.decode(-8854699024116628419L)
            1 -> StringDecoder.decode(-8854698994051857347L)
            2 -> StringDecoder.decode(-8854699045591464899L)
            3 -> StringDecoder.decode(-8854699114310941635L)
            4 -> StringDecoder.decode(-8854699006936759235L)
            // Only this ConnectionType constant also looks at the fix mode; FixMode constants 6, 7
            // and 8 share one label and all others share another.
            5 -> when (source.ordinal) {
                6, 7, 8 -> StringDecoder.decode(-8854699067066301379L)
                else -> StringDecoder.decode(-8854699079951203267L)
            }
            // Any ConnectionType constant past the seventh reaches the throwing branch, so adding
            // a constant needs a branch here.
            6 -> StringDecoder.decode(-8854699097131072451L)
            else -> throw NoWhenBranchMatchedException()
        }
        val tag = (
            when {
                // A SPOOFING status takes precedence over the mock flag; the mock label appears
                // only when the status is anything else.
                status == ActiveState.SPOOFING -> StringDecoder.decode(-8854699131490810819L) + name
                mock -> StringDecoder.decode(-8854699161555581891L) + name
                else -> StringDecoder.decode(-8854699183030418371L) + name
            }
        ).trim()
        // Locale.US keeps a decimal point in the coordinates whatever the device locale.
        val coordinates = String.format(
            Locale.US,
            StringDecoder.decode(-8854699213095189443L),
            latitude,
            longitude
        )
        // Factor 3.6 turns metres per second into kilometres per hour, and toInt truncates toward
        // zero: 10.5 gives 37.8, printed as 37.
        val speedKmh = (speed * 3.6f).toInt()
        // Only LOCATOR fixes report accuracy; every other kind reports distance in that slot.
        val accuracyStr = if (kind == ConnectionType.LOCATOR) {
            String.format(StringDecoder.decode(-8854699402073750467L), accuracy)
        } else {
            String.format(StringDecoder.decode(-8854699483678129091L), distance)
        }
        return String.format(
            Locale.US,
            StringDecoder.decode(-8854699578167409603L),
            time,
            tag,
            coordinates,
            speedKmh,
            accuracyStr
        )
    }
    /**
     * Compares all coordinate and metadata fields for value equality.
     *
     * @param other any object to compare against
     * @return true if [other] is a [TrackedLocation] with identical field values
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackedLocation) return false
        // compareTo imposes a total order on floating values, so two NaN values count as equal
        // while 0.0 and -0.0 do not.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (accuracy.compareTo(other.accuracy) != 0) return false
        if (bearing.compareTo(other.bearing) != 0) return false
        if (speed.compareTo(other.speed) != 0) return false
        if (time != other.time) return false
        // mock and active are var, so changing either on an instance held in a hash-based set or
        // map changes its equality and hash code.
        if (mock != other.mock) return false
        if (source != other.source) return false
        if (distance.compareTo(other.distance) != 0) return false
        if (status != other.status) return false
        if (satellites != other.satellites) return false
        if (kind != other.kind) return false
        if (payload != other.payload) return false
        if (index != other.index) return false
        if (active != other.active) return false

        return true
    }

    /**
     * Combines all field values into a single hash code.
     *
     * @return a hash code consistent with [equals]
     */
    override fun hashCode(): Int {
        // Fields are folded in the same order equals checks them; a field added to equals must be
        // added here too. Int overflow wraps silently.
        var result = latitude.hashCode() * 31 + longitude.hashCode()
        result = ModelText.hashFloat(
            ModelText.hashFloat(ModelText.hashFloat(result * 31, accuracy, 31), bearing, 31),
            speed,
            31
        )
        result = ((result + time.hashCode()) * 31 + mock.hashCode()) * 31
        result = ModelText.hashFloat((source.hashCode() + result) * 31, distance, 31)
        result = ((status.hashCode() + result) * 31 + satellites) * 31
        result = (kind.hashCode() + result) * 31
        return ((payload.hashCode() + result) * 31 + index) * 31 + active.hashCode()
    }

    /**
     * Returns a human-readable string representing all fields of this fix.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(StringDecoder.decode(-8854699887405054915L))
        ModelText.appendDoubleAndDecoded(sb, latitude, -8854699947534597059L)
        ModelText.appendDoubleAndDecoded(sb, longitude, -8854700003369171907L)
        ModelText.appendFloatAndDecoded(sb, accuracy, -8854700054908779459L)
        ModelText.appendFloatAndDecoded(sb, bearing, -8854700102153419715L)
        ModelText.appendFloatAndDecoded(sb, speed, -8854700140808125379L)
        sb.append(time)
        sb.append(StringDecoder.decode(-8854700175167863747L))
        BooleanToString.appendBoolAndDecoded(sb, mock, -8854700205232634819L)
        sb.append(source)
        sb.append(StringDecoder.decode(-8854700252477275075L))
        ModelText.appendFloatAndDecoded(sb, distance, -8854700286837013443L)
        sb.append(status)
        sb.append(StringDecoder.decode(-8854700355556490179L))
        ModelText.appendIntAndDecoded(sb, satellites, -8854700402801130435L)
        sb.append(kind)
        sb.append(StringDecoder.decode(-8854700445750803395L))
        sb.append(payload)
        sb.append(StringDecoder.decode(-8854700492995443651L))
        ModelText.appendIntAndDecoded(sb, index, -8854700544535051203L)
        return Utils.appendAndClose(sb, active, ')')
    }

    companion object {
        @JvmField
        val CREATOR = TypedParcelCreator<TrackedLocation>(8)
    }

    override fun describeContents(): Int = 0

    /**
     * The reading side must consume values in exactly this order and these types. Enums are
     * written by name, so reordering constants keeps old parcels readable but renaming one breaks
     * them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeFloat(accuracy)
        parcel.writeFloat(bearing)
        parcel.writeFloat(speed)
        parcel.writeLong(time)
        // Booleans are written as the ints 1 and 0.
        parcel.writeInt(mock.let { if (it) 1 else 0 })
        parcel.writeString(source.name)
        parcel.writeFloat(distance)
        parcel.writeString(status.name)
        parcel.writeInt(satellites)
        parcel.writeString(kind.name)
        // The payload writes itself inline, with the same flags, between kind and index.
        payload.writeToParcel(parcel, flags)
        parcel.writeInt(index)
        parcel.writeInt(active.let { if (it) 1 else 0 })
    }
}
