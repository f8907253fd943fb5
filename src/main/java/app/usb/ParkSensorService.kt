/*
 * Adapts a GpsSessionBase session. A started flag, set by start or a CONNECTED event and cleared
 * by DISCONNECTED, gates refresh, which prints a decoded message and runs a DispatchTask built
 * with 5. Stopping cancels the session scope before passing NullCommand to processEvent. The
 * companion parser turns raw byte records into BaseFix values: type 1 becomes a TrackedLocation
 * built from a UTC timestamp and scaled fixed-point values, and type 2 becomes a PagedList of
 * decoded entries.
 */
package app.usb

import androidx.lifecycle.MutableLiveData
import app.device.model.BaseFix
import app.device.model.CarEvent
import app.device.model.DeviceInfo
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.PathStyle
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import app.service.ServiceHost
import app.setup.ByteOrder2
import app.setup.DeviceHelper
import app.strings.StringDecoder
import app.tracking.DeadReckoningProvider
import app.tracking.DispatchTask
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.coroutines.EmptyCoroutineContext

class ParkSensorService(owner: MutableLiveData<BaseFix>, host: ServiceHost, provider: DeadReckoningProvider) : GpsSessionBase(owner, host, provider) {

    /**
     * Reset to 0 on every start and not otherwise changed within this class.
     */
    var pendingCount: Int = 0

    override fun start() {
        super.start()
        started = true
        pendingCount = 0
    }

    override fun stop() {
        // The scope is cancelled first. Cancellation is cooperative, so coroutines in it may still
        // be winding down when NullCommand is processed.
        scope.cancel()
        processEvent(NullCommand)
    }

    override suspend fun refresh() {
        if (started) {
            val s = StringDecoder.decode(-8854395408583506883L)
            System.out.println(s)
            val dispatchTask = DispatchTask(this, 5)
            // EmptyCoroutineContext leaves the caller's context unchanged; refresh suspends until
            // the dispatch task returns.
            withContext(EmptyCoroutineContext) { dispatchTask.invoke() }
        }
    }

    /**
     * Car events are accepted and ignored by this session.
     */
    override suspend fun executeCommand(event: CarEvent) {
    }

    /**
     * Only CONNECTED and DISCONNECTED change the started flag; any other event leaves it as it
     * was.
     */
    override fun handleRequest(request: GattEvent) {
        if (request == GattEvent.CONNECTED) {
            started = true
            return
        }
        if (request == GattEvent.DISCONNECTED) {
            started = false
        }
    }

    companion object {
        // Type 1 is a position fix (empty unless the second byte is 1), type 2 a counted list of entries.
        fun parseRecord(bs: ByteArray): BaseFix? {
            // At least the type byte and the second byte are needed before any branch can be
            // chosen.
            if (bs.size < 2) {
                return null
            }
            val recordType = bs[0]
            val rtInt = recordType.toInt()
            if (rtInt == 1) {
                if (bs[1].toInt() == 1) {
                    // A full fix reads up to index 32, so 33 bytes is the minimum length.
                    if (bs.size < 33) {
                        return null
                    }
                    // The year spans two bytes as an unsigned short; month through second each
                    // take one signed byte.
                    val year = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_SHORT, bs[2], bs[3]).toInt()
                    val month = bs[4].toInt()
                    val day = bs[5].toInt()
                    val hour = bs[6].toInt()
                    val minute = bs[7].toInt()
                    val second = bs[8].toInt()
                    val nsLong = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_INT, bs[9], bs[10], bs[11], bs[12])
                    val nsInt = nsLong.toInt()
                    // An unsigned 32-bit value above Int.MAX_VALUE wraps negative on toInt and is
                    // clamped to 0. For example, 0x80000000 becomes -2147483648 and then 0.
                    // LocalDateTime.of throws DateTimeException for an out-of-range field such as
                    // month 13.
                    val nano = if (nsInt < 0) 0 else nsInt
                    val typeId = bs[0].toInt()
                    val ct = ConnectionType.WIFI
                    val dateTime = LocalDateTime.of(year, month, day, hour, minute, second, nano)
                    // The encoded time is read as UTC wall-clock time, so the epoch milliseconds
                    // do not depend on the device zone.
                    val zdt = dateTime.atZone(ZoneOffset.UTC)
                    val instant = zdt.toInstant()
                    val timestamp = instant.toEpochMilli()
                    val lonLong = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_INT, bs[13], bs[14], bs[15], bs[16])
                    // Longitude comes before latitude in the bytes. Both are signed degrees times
                    // 1e7, so 1234567890 gives 123.456789.
                    val lon = lonLong.toDouble() / 1E7
                    val latLong = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_INT, bs[17], bs[18], bs[19], bs[20])
                    val lat = latLong.toDouble() / 1E7
                    val accLong = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_INT, bs[21], bs[22], bs[23], bs[24])
                    // Accuracy is stored in thousandths, so 2500 becomes 2.5. Speed below uses the
                    // same scale and is signed.
                    val accuracy = accLong.toFloat() / 1000.0f
                    val speedLong = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_INT, bs[25], bs[26], bs[27], bs[28])
                    val speed = speedLong.toFloat() / 1000.0f
                    val bearingLong = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_INT, bs[29], bs[30], bs[31], bs[32])
                    // Bearing is scaled by 1e5, so 9000000 gives 90.0.
                    val bearing = bearingLong.toFloat() / 100000.0f
                    val active = ActiveState.NOT_ACTIVE
                    val di = DeviceInfo(StringDecoder.decode(-8854395481597950915L), StringDecoder.decode(-8854395485892918211L))
                    val fm = FixMode.D3
                    return TrackedLocation(lat, lon, accuracy, bearing, speed, timestamp, true, fm, 0.0f, active, typeId, ct, di, 0, false)
                }
                // A type 1 record whose second byte is not 1 yields a zeroed location marked false
                // with FixMode.NO, not null.
                val ct = ConnectionType.WIFI
                val active = ActiveState.NOT_ACTIVE
                val di = DeviceInfo(StringDecoder.decode(-8854395490187885507L), StringDecoder.decode(-8854395494482852803L))
                val fm = FixMode.NO
                return TrackedLocation(0.0, 0.0, 0.0f, 0.0f, 0.0f, 0L, false, fm, 0.0f, active, recordType.toInt(), ct, di, 0, false)
            }
            if (rtInt == 2) {
                // The count is a signed byte, so values 128 to 255 become negative and produce an
                // empty entry list.
                val n = bs[1].toInt()
                // Each index is passed to a fresh EntryDecoder over the whole buffer, and each
                // result is cast to PathStyle, which throws ClassCastException for any other type.
                val items = (0 until n).asSequence().map { EntryDecoder(bs, 1).invoke(it) as PathStyle }.toList()
                return PagedList(rtInt, bs[1].toInt(), items)
            }
            // Any record type other than 1 or 2 is unrecognised and yields null.
            return null
        }
    }
}
