package app.usb

import app.connection.ConnectionType
import app.device.model.ParcelableIntPair
import app.device.model.TrackedLocation
import app.gnss.FixMode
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
        assertEquals(0, (CompatUtils.parsePacket(packet, ConnectionType.USB) as ParcelableIntPair).secondary)
        val client = TimeSyncClient("test", app.compat.CompatHelper(Any(), 8))
        // Nothing sent yet: no base to compare with.
        assertNull(TimeSyncClient.echoDiffSeconds(client, 1000L))
        client.baseSeconds = 1_800_000_000L
        client.baseMillis = System.currentTimeMillis()
        assertEquals(5L, TimeSyncClient.echoDiffSeconds(client, 1_800_000_005L))
    }
}
