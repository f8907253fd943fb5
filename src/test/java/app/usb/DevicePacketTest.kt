/*
 * Feeds packets built by ReceiverStandIn to CompatUtils.parsePacket and checks the type and fields
 * of the result for each kind: a TrackedLocation for PVT, a ParcelableIntPair for time, a
 * PagedList of Item for satellites, a Size2 for RF and a TrackSeries for the spectrum. It also
 * checks TimeSyncClient.echoDiffSeconds and GpsStatsFragment.toScaledValue, which read those
 * results. The satellite test sets the list and sends a position before it builds the packets.
 */
package app.usb

import app.connection.ConnectionType
import app.device.model.Item
import app.device.model.PagedList
import app.device.model.ParcelableIntPair
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.gnss.FixMode
import app.settings.GpsStatsFragment
import app.sync.CompatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import receiver.ReceiverStandIn
import receiver.ReceiverStandIn.Position

/** The data packets of frame type 129 (and BLE notifications): what parsePacket reads from them. */
@RunWith(RobolectricTestRunner::class)
class DevicePacketTest {
    private val receiver = ReceiverStandIn()

    @Test
    fun pvtFields() {
        // The negative longitude checks that the sign survives, and fixMode 1 is expected to come
        // back as FixMode.DR.
        val packet = receiver.pvtPacket(Position(55.7558, -37.6173, accuracyM = 2.5f, speedMps = 12.25f, bearingDeg = 271.5f, timeMs = 1_800_000_000_123L), fixMode = 1)
        val fix = CompatUtils.parsePacket(packet, ConnectionType.USB) as TrackedLocation
        assertEquals(55.7558, fix.latitude, 1e-7)
        assertEquals(-37.6173, fix.longitude, 1e-7)
        assertEquals(2.5f, fix.accuracy, 1e-3f)
        assertEquals(12.25f, fix.speed, 1e-3f)
        assertEquals(271.5f, fix.bearing, 1e-3f)
        assertEquals(1_800_000_000_123L, fix.time)
        assertEquals(FixMode.DR, fix.source)
        assertEquals(ConnectionType.USB, fix.kind)
        // 40 bytes are needed; a shorter PVT gives nothing.
        assertNull(CompatUtils.parsePacket(packet.copyOf(39), ConnectionType.USB))
    }

    @Test
    fun timeEchoIsComparedWithTheTimeSent() {
        val packet = receiver.timePacket()
        // The time packet parses to a pair whose secondary value is 0.
        assertEquals(0, (CompatUtils.parsePacket(packet, ConnectionType.USB) as ParcelableIntPair).secondary)
        val client = TimeSyncClient("test", app.compat.CompatHelper(Any(), 8))
        // Nothing sent yet: no base to compare with.
        assertNull(TimeSyncClient.echoDiffSeconds(client, 1000L))
        client.baseSeconds = 1_800_000_000L
        client.baseMillis = System.currentTimeMillis()
        // Base 1 800 000 000 s taken just now, with an echo of 1 800 000 005, gives 5 s.
        assertEquals(5L, TimeSyncClient.echoDiffSeconds(client, 1_800_000_005L))
    }

    @Test
    fun satellitesSignalAndSpectrumAsTheGnssPageReadsThem() {
        receiver.satellites = listOf(ReceiverStandIn.Satellite('G', 5, 44, true), ReceiverStandIn.Satellite('R', 3, 20, false))
        val sats = (CompatUtils.parsePacket(receiver.satPacket(), ConnectionType.USB) as PagedList<*>).items
        // Ids join the system letter and the number, as in "G5", with the strength beside each.
        assertEquals(listOf("G5" to 44, "R3" to 20), sats.map { (it as Item).id to it.strength() })
        receiver.sendPosition(Position(55.0, 37.0))
        // After one position has been sent, the RF packet parses to a height of 1.
        assertEquals(1, (CompatUtils.parsePacket(receiver.rfPacket(), ConnectionType.USB) as Size2).height)
        // The strongest bin lies at the GPS L1 band centre, as the page turns bins into MHz.
        val spectrum = CompatUtils.parsePacket(receiver.spectrumPacket(), ConnectionType.USB) as TrackSeries
        // The index of the largest of the 256 bins. The range is never empty, so !! cannot fail.
        val peak = (0 until 256).maxByOrNull { spectrum.values[it].toInt() }!!
        // Scaled to MHz, that bin must lie within 0.25 of 1575.42.
        assertEquals(1575.42f, GpsStatsFragment.toScaledValue(spectrum, peak), 0.25f)
    }
}
