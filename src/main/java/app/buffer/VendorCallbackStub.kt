/*
 * Binder that receives callbacks from a vendor property service. A change event is decoded into a
 * property id and value and passed to VendorAdaptor.dispatchProperty, unless the sent class name
 * is a string or byte-array type. An error event is only logged. An interface query is answered
 * with the callback descriptor. Parse failures are logged, and both events are still acknowledged
 * with no exception.
 */
package app.buffer

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.log.Logger

/** ICarVendorAdaptorCallback — отвечаем на INTERFACE_TRANSACTION, принимаем
 *  onChangeEvent (1) и onErrorEvent (2).
 *  Дескриптор: com.harman.carvendoradaptor.ICarVendorAdaptorCallback. */
class VendorCallbackStub : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            IBinder.INTERFACE_TRANSACTION -> reply?.writeString("com.harman.carvendoradaptor.ICarVendorAdaptorCallback")
            1 -> { // onChangeEvent
                try {
                    data.enforceInterface("com.harman.carvendoradaptor.ICarVendorAdaptorCallback")
                    val count = data.readInt()
                    // A zero count dispatches nothing; only the first entry is read.
                    if (count != 0) {
                        val propId = data.readInt()
                        // Skipped so the read position reaches the class name.
                        data.readInt()
                        val name = data.readString()
                        // строковые и байтовые значения не передаём
                        if (name != "java.lang.String" && name != "[B") {
                            VendorAdaptor.dispatchProperty(propId, data.readValue(VendorCallbackStub::class.java.classLoader))
                        }
                    }
                } catch (t: Throwable) {
                    Logger.error(t, "HarmanVendorAdaptor: onChangeEvent parse failed")
                }
                // Written even after a parse failure, so the sender sees the call succeed.
                reply?.writeNoException()
            }
            2 -> { // onErrorEvent(int err, int prop)
                try {
                    data.enforceInterface("com.harman.carvendoradaptor.ICarVendorAdaptorCallback")
                    val err = data.readInt(); val prop = data.readInt()
                    // prop is printed as eight hex digits, e.g. 1 becomes 0x00000001.
                    Logger.warn("HarmanVendorAdaptor: onErrorEvent prop=0x%08x code=%d", prop, err)
                } catch (t: Throwable) { Logger.error(t, "HarmanVendorAdaptor: onErrorEvent parse failed") }
                reply?.writeNoException()
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }
}
