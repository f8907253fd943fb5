/*
 * Receives incoming binder callbacks for one of two listener interfaces, chosen by type. For code
 * 1, type 0 reads a float speed and then an int error code, in that order, and passes them to
 * AdapterConnector.pushSpeed. Any other type reads two strings and hands them to
 * GwmAdapterInterface.dispatchValue. Both answer INTERFACE_TRANSACTION with their descriptor and
 * pass unknown codes to Binder.onTransact.
 */
package app.buffer

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.log.Logger

class SpeedListenerStub(val type: Int) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        return when (type) {
            0 -> {
                when (code) {
                    1 -> {
                        // A token mismatch throws here, and this branch does not catch it, unlike
                        // the other type.
                        data.enforceInterface("com.autolink.adapterinterface.car.IALCarSpeedListener")
                        val speed = data.readFloat()
                        val errorCode = data.readInt()
                        AdapterConnector.pushSpeed(speed, errorCode)
                        true
                    }
                    IBinder.INTERFACE_TRANSACTION -> {
                        reply?.writeString("com.autolink.adapterinterface.car.IALCarSpeedListener")
                        true
                    }
                    else -> super.onTransact(code, data, reply, flags)
                }
            }
            else -> {
                when (code) {
                    1 -> { // IDataChangedListener: идентификатор данных и значение
                        try {
                            data.enforceInterface("com.gwm.android.adapter.IDataChangedListener")
                            val dataId = data.readString()
                            val value = data.readString()
                            // A null id is dropped, while a null value is passed on.
                            if (dataId != null) {
                                GwmAdapterInterface.dispatchValue(dataId, value)
                            }
                        } catch (e: RemoteException) {
                            Logger.instance.error(e, "GwmAdapterInterface: callback RemoteException")
                        } catch (t: Throwable) {
                            Logger.instance.error(t, "GwmAdapterInterface: callback failed")
                        }
                        // True is returned even after a caught failure, so the caller sees code 1
                        // as handled.
                        true
                    }
                    IBinder.INTERFACE_TRANSACTION -> {
                        reply?.writeString("com.gwm.android.adapter.IDataChangedListener")
                        true
                    }
                    else -> super.onTransact(code, data, reply, flags)
                }
            }
        }
    }
}
