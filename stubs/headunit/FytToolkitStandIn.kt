// Stand-in for the FYT head unit's toolkit service (com.syu.ms/app.ToolkitService, binder
// com.syu.ipc.IRemoteToolkit), which only the car has. Code 1 getRemoteModule(code) returns a
// module binder (com.syu.ipc.IRemoteModule) answering 3 register(callback, field, 1) and
// 4 unregister(callback, field). update() sends a field's ints to the callbacks registered for it
// (IModuleCallback code 1: field, int[], float[], String[]), as the CAN box does. Tests hand it to
// Robolectric's bindService for that component.
package headunit

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FytToolkitStandIn : Binder() {
    private val modules = ConcurrentHashMap<Int, Module>()

    fun module(code: Int): Module = modules.getOrPut(code) { Module() }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.syu.ipc.IRemoteToolkit")
        val module = module(data.readInt())
        reply?.writeNoException()
        reply?.writeStrongBinder(module)
        return true
    }

    class Module : Binder() {
        private val callbacks = CopyOnWriteArrayList<Pair<IBinder, Int>>()

        fun update(field: Int, ints: IntArray) {
            callbacks.filter { it.second == field }.forEach { (callback, _) ->
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken("com.syu.ipc.IModuleCallback")
                    data.writeInt(field)
                    data.writeIntArray(ints)
                    data.writeFloatArray(null)
                    data.writeStringArray(null)
                    callback.transact(1, data, null, FLAG_ONEWAY)
                } finally { data.recycle() }
            }
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 3 && code != 4) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.syu.ipc.IRemoteModule")
            val callback = data.readStrongBinder()
            val field = data.readInt()
            if (code == 3) callbacks.addIfAbsent(callback to field) else callbacks.remove(callback to field)
            return true
        }
    }
}
