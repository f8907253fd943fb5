// Stand-in for the GAC S7 car adapter service (com.gxa.appservice.caradapter/.CarAdapterService,
// binder com.gxa.lib.caradapter.ICarAdapterService), which only the car has. Code 2
// getCarService(name) returns an adapter binder answering int reads by code (chassis 36 gear,
// 206/207 speeds; cluster 7 rpm); code 3 is the plain int read. Values are 0 until a test sets
// them. Tests hand it to Robolectric's bindService for that component.
package headunit

import android.os.Binder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap

class GacAdapterStandIn : Binder() {
    private val adapters = ConcurrentHashMap<String, IntReader>()
    val reads = IntReader("com.gxa.lib.caradapter.ICarAdapterService")

    fun adapter(name: String): IntReader = adapters.getOrPut(name) { IntReader(name) }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
        2 -> {
            data.enforceInterface("com.gxa.lib.caradapter.ICarAdapterService")
            val adapter = adapter(data.readString() ?: "")
            reply?.writeNoException()
            reply?.writeStrongBinder(adapter)
            true
        }
        3 -> reads.onTransact(code, data, reply, flags)
        else -> super.onTransact(code, data, reply, flags)
    }

    /** Answers every call code with the int set for it. */
    class IntReader(private val descriptor: String) : Binder() {
        private val values = ConcurrentHashMap<Int, Int>()

        fun set(code: Int, value: Int) { values[code] = value }

        public override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(descriptor)
            reply?.writeNoException()
            reply?.writeInt(values[code] ?: 0)
            return true
        }
    }
}
