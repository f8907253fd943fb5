package gnss

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.device.model.TrackedLocation
import app.usb.ParkSensorService
import org.velneno.hwgps.WorkerService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException

/**
 * The GPS worker's loop (kind 0: WorkerService). It receives the receiver's UDP records on port
 * 15122 and, while the app is the mock-location app, hands each position fix to Android as the GPS
 * test provider's location. It ends when the socket is closed.
 */
class LocationRunnable(private val kind: Int, private val service: WorkerService) : Runnable {
    override fun run() {
        DatagramSocket(15122).use { socket ->
            service.datagramSocket = socket
            val buffer = ByteArray(1024)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketException) {
                    if (socket.isClosed) break
                    throw e
                }
                val fix = ParkSensorService.parseRecord(packet.data.copyOf(packet.length)) as? TrackedLocation ?: continue
                if (!service.isMockLocationEnabled()) continue
                val location = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = fix.latitude
                    longitude = fix.longitude
                    accuracy = fix.accuracy
                    bearing = fix.bearing
                    speed = fix.speed
                    time = fix.time
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                service.locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location)
            }
        }
    }
}
