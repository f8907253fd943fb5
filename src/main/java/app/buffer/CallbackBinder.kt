/*
 * Receives module callback transactions over Binder and passes each field number and its int array
 * to the callback lambda. The float and string arrays are read only to consume them. A failing
 * callback is logged and swallowed, so the caller still gets a no-exception reply.
 */
package app.buffer

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.debuglog.Utils
import app.log.Logger

internal class CallbackBinder(val callback: (Int, IntArray?) -> Any?) : Binder() {
    @Throws(RemoteException::class)
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Answers the descriptor query with the same descriptor that enforceInterface checks
        // below.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply?.writeString("com.syu.ipc.IModuleCallback")
            return true
        }
        if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)

        data.enforceInterface("com.syu.ipc.IModuleCallback")
        val field = data.readInt()
        val value = data.createIntArray()
        // Read and dropped to keep the parcel read order.
        data.createFloatArray()
        data.createStringArray()
        runCatching { callback(field, value) }
            .onFailure { Logger.warnWithCause(it, Utils.concatIntString(field, "FytHiworld: callback field=", " failed")) }
        reply?.writeNoException()
        return true
    }
}
