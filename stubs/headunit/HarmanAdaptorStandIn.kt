// Stand-in for the Harman CarVendorAdaptor service of a Haval Jolion head unit
// (com.harman.carvendoradaptor/.CarVendorAdaptorService, binder
// com.harman.carvendoradaptor.ICarVendorAdaptor), which only the car has. It answers 1
// register(callback, prop) -> 1 and 2 unregister(callback) -> 1, and emit() sends an int property
// value to the callbacks registered for it (ICarVendorAdaptorCallback code 1: count, prop, area,
// value class name, value). Tests hand it to Robolectric's bindService for that component.
package headunit

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList

class HarmanAdaptorStandIn : Binder() {
    private val registrations = CopyOnWriteArrayList<Pair<IBinder, Int>>()

    fun emit(prop: Int, value: Int) {
        registrations.filter { it.second == prop }.forEach { (callback, _) ->
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.harman.carvendoradaptor.ICarVendorAdaptorCallback")
                data.writeInt(1)
                data.writeInt(prop)
                data.writeInt(0)
                data.writeString("java.lang.Integer")
                data.writeValue(value)
                callback.transact(1, data, null, FLAG_ONEWAY)
            } finally { data.recycle() }
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.harman.carvendoradaptor.ICarVendorAdaptor")
        when (code) {
            1 -> { val cb = data.readStrongBinder(); registrations.add(cb to data.readInt()); reply?.writeNoException(); reply?.writeInt(1) }
            2 -> { val cb = data.readStrongBinder(); registrations.removeAll { it.first == cb }; reply?.writeNoException(); reply?.writeInt(1) }
            else -> return false
        }
        return true
    }
}
