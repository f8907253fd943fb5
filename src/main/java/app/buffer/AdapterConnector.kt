/*
 * Talks to a remote IALCar binder through hand-built Parcel transactions and feeds the results
 * into CarSensorHub. Each call writes the interface token first, checks reply.readException() and
 * recycles both parcels, and any failure is logged and returned as false or null. PollTask type 0
 * reads the shared service and reposts itself on workerHandler. SpeedListenerStub pushes its
 * callbacks into pushSpeed.
 */
package app.buffer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import app.log.Logger

// AutoLink: чтение свойств и приём скорости через binder IALCar.
object AdapterConnector {

    fun disconnect() {
        // Dropping the handler first stops the polling loop from reposting itself while the
        // connection is torn down.
        workerHandler?.removeCallbacksAndMessages(null)
        workerHandler = null
        workerThread?.quitSafely()
        workerThread = null
        if (bound) {
            // This must run before service is cleared, because sendCommand returns false when
            // there is no service.
            sendCommand(18)
            try { context?.unbindService(serviceConnection) } catch (_: Throwable) {}
            bound = false
        }
        service = null
        context = null
    }

    fun getIntProperty(propertyId: Int): Int? {
        return transactForResult(2, propertyId) { parcel ->
            parcel.readInt()
        } as Int?
    }

    fun pushSpeed(speed: Float, errorCode: Int) {
        CarSensorHub.errorCode = errorCode
        // errorCode is stored even for rejected speeds. Only finite, non-negative values go on,
        // divided by 3.6, so 72f is forwarded as 20f.
        if (!speed.isNaN() && !speed.isInfinite() && speed >= 0f) {
            CarSensorHub.accuracy = speed
            CarSensorHub.onSpeedUpdate("soueast_s09", speed / 3.6f, null)
        }
    }

    val serviceConnection = BinderServiceConnection(0)
    val listenerStub = SpeedListenerStub(0)
    val pollTask = PollTask(0)
    @Volatile var service: IBinder? = null
    var context: Context? = null
    var workerHandler: Handler? = null
    var workerThread: HandlerThread? = null
    @Volatile var bound: Boolean = false

    fun sendCommand(type: Int): Boolean {
        val binder = service ?: return false
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.autolink.adapterinterface.car.IALCar")
            data.writeStrongBinder(listenerStub)
            binder.transact(type, data, reply, 0)
            reply.readException()
            true
        } catch (t: Throwable) {
            Logger.instance.warn("AutolinkCar: listener transact(code=$type) → ${t.message}")
            false
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    fun transactForResult(code: Int, propertyId: Int, parse: (Parcel) -> Any?): Any? {
        val binder = service ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.autolink.adapterinterface.car.IALCar")
            data.writeInt(propertyId)
            // The second int is always zero. parse reads the reply only after readException has
            // consumed the exception header.
            data.writeInt(0)
            binder.transact(code, data, reply, 0)
            reply.readException()
            parse(reply)
        } catch (t: Throwable) {
            Logger.instance.warn("AutolinkCar: transact(code=$code, prop=0x${Integer.toHexString(propertyId)}) → ${t.message}")
            null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }
}
