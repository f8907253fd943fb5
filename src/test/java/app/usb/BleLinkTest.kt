/*
 * Starts MainService with a Bluetooth session through LinkHarness and waits until
 * BluetoothGpsConnection holds a GATT handle for the stored MAC. It then gives the shadow GATT a
 * primary service whose characteristics carry the receiver's serial, firmware, MGA date and config
 * text. The service is added before notifyConnection, so it is there when the connection discovers
 * and reads it. Once configured turns true, a PVT packet delivered through the GATT callback as a
 * change of the data characteristic must arrive as a location at the sent coordinates.
 */
package app.usb

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattService
import app.setup.DeviceHelper
import app.strings.StringDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneno.hwgps.service.MainService
import receiver.ReceiverStandIn
import receiver.ReceiverStandIn.Position
import java.util.UUID

/**
 * The receiver over BLE as far as Robolectric's Bluetooth shadows carry it: the shadow GATT serves
 * the stand-in's characteristics to BluetoothGpsConnection's reads, and its data notification is
 * handed to the connection's GATT callback.
 */
@RunWith(RobolectricTestRunner::class)
class BleLinkTest {
    private val receiver = ReceiverStandIn()
    private lateinit var service: MainService
    /**
     * The same MAC is written to the preference and used as the key into pendingConnections.
     */
    private val mac = "AA:BB:CC:DD:EE:01"

    @After
    fun tearDown() = LinkHarness.stop(service)

    /**
     * Each characteristic can be read and notified. setValue is deprecated on newer APIs, hence
     * the suppression.
     */
    private fun characteristic(uuid: UUID, value: ByteArray) =
        BluetoothGattCharacteristic(uuid, PROPERTY_READ or PROPERTY_NOTIFY, PERMISSION_READ).apply {
            @Suppress("DEPRECATION")
            setValue(value)
        }

    @Test
    fun positionNotifiedByTheReceiverBecomesTheAndroidLocation() {
        val app = LinkHarness.app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // BluetoothGpsConnection's feature check and target address are hidden strings.
        shadowOf(app.packageManager).setSystemFeature(StringDecoder.decode(-8854410548343225283L), true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854409951342771139L), mac)

        service = LinkHarness.startService("BLUETOOTH")
        val ble = service.session as BluetoothGpsConnection
        // The connection is ready once pendingConnections holds an entry for the MAC with a GATT
        // handle set. getValue below relies on this wait.
        LinkHarness.await("connect") { ble.gprsModule.pendingConnections[mac]?.gattHandle != null }
        val gatt = ble.gprsModule.pendingConnections.getValue(mac).gattHandle!!

        // The data characteristic starts empty. Its content comes later through
        // onCharacteristicChanged.
        val data = characteristic(ble.AUX_CHAR_UUID, ByteArray(0))
        val main = BluetoothGattService(ble.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(data)
            // The second part of each identity pair is taken as bytes, in the order serial,
            // firmware, MGA date. Destructuring a List needs at least three entries.
            val (serial, firmware, mgaDate) = receiver.identity().map { it.second.toByteArray() }
            addCharacteristic(characteristic(ble.READ_CHAR_UUID_1, serial))
            addCharacteristic(characteristic(ble.READ_CHAR_UUID_2, firmware))
            addCharacteristic(characteristic(ble.READ_CHAR_UUID_3, mgaDate))
            addCharacteristic(characteristic(ble.CONFIG_CHAR_UUID, receiver.configText().toByteArray()))
        }
        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(main)
        shadowGatt.allowCharacteristicNotification(data)
        shadowGatt.notifyConnection(mac)

        // configured is awaited before the identity fields are compared, so the reads have
        // finished.
        LinkHarness.await("config read") { ble.configured }
        assertEquals(receiver.serial, ble.deviceInfo.serialNumber)
        assertEquals(receiver.mgaDate, ble.deviceInfo.mgaDate)

        // This callback form passes the value bytes directly, so the characteristic itself is
        // never updated.
        shadowGatt.gattCallback.onCharacteristicChanged(gatt, data, receiver.pvtPacket(Position(55.7558, 37.6173)))
        LinkHarness.await("fix") { LinkHarness.arrived(55.7558, 37.6173) }
    }
}
