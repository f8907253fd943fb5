// Stand-in for the GWM adapter service of a Haval head unit (ServiceManager "gwm_adapter", binder
// com.gwm.android.adapter.IGwmAdapterService), which only the car has. It answers the calls hwgps
// makes: 1 getData(1, package, ids, null, 1) -> values in id order, 3 register(package, ids,
// listener) -> 1, 4 unregister(package, listener) -> 1. A value set with set() is sent to the
// registered IDataChangedListener (code 1: id, value). No values until a test sets them.
package headunit

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap

class GwmAdapterStandIn : Binder() {
    private val values = ConcurrentHashMap<String, String>()
    @Volatile var listener: IBinder? = null

    fun set(dataId: String, value: String) {
        values[dataId] = value
        val l = listener ?: return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.gwm.android.adapter.IDataChangedListener")
            data.writeString(dataId)
            data.writeString(value)
            l.transact(1, data, null, FLAG_ONEWAY)
        } finally { data.recycle() }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.gwm.android.adapter.IGwmAdapterService")
        when (code) {
            1 -> {
                data.readInt(); data.readString()
                val ids = data.createStringArray() ?: emptyArray()
                reply?.writeNoException()
                reply?.writeStringArray(Array(ids.size) { values[ids[it]] ?: "" })
            }
            3 -> { data.readString(); data.createStringArray(); listener = data.readStrongBinder(); reply?.writeNoException(); reply?.writeInt(1) }
            4 -> { data.readString(); if (data.readStrongBinder() == listener) listener = null; reply?.writeNoException(); reply?.writeInt(1) }
            else -> return false
        }
        return true
    }
}
