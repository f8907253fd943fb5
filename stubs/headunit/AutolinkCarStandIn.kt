// Stand-in for the Autolink car service of a SOUEAST S09 head unit (com.autolink.carservice, binder
// com.autolink.adapterinterface.car.IALCar), which only the car has. It answers the calls hwgps
// makes: 2 getIntProperty(prop, area), 9 getFloatProperty(prop, area), 17/18 register/unregister
// the speed listener (IALCarSpeedListener, whose code 1 carries (float km/h, int error)). It holds
// no values until a test sets them. Tests hand it to Robolectric's bindService for the
// "android.autolink.IAutoLinkCar" intent.
package headunit

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap

class AutolinkCarStandIn : Binder() {
    private val ints = ConcurrentHashMap<Int, Int>()
    private val floats = ConcurrentHashMap<Int, Float>()
    @Volatile var speedListener: IBinder? = null

    fun setInt(prop: Int, value: Int) { ints[prop] = value }
    fun setFloat(prop: Int, value: Float) { floats[prop] = value }

    /** Sends one speed event to the registered listener, as the car service does. */
    fun pushSpeed(kmh: Float, error: Int) {
        val listener = speedListener ?: return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.autolink.adapterinterface.car.IALCarSpeedListener")
            data.writeFloat(kmh)
            data.writeInt(error)
            listener.transact(1, data, null, FLAG_ONEWAY)
        } finally { data.recycle() }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.autolink.adapterinterface.car.IALCar")
        when (code) {
            2 -> { val prop = data.readInt(); data.readInt(); reply?.writeNoException(); reply?.writeInt(ints[prop] ?: 0) }
            9 -> { val prop = data.readInt(); data.readInt(); reply?.writeNoException(); reply?.writeFloat(floats[prop] ?: 0f) }
            17 -> { speedListener = data.readStrongBinder(); reply?.writeNoException() }
            18 -> { if (data.readStrongBinder() == speedListener) speedListener = null; reply?.writeNoException() }
            else -> return false
        }
        return true
    }
}
