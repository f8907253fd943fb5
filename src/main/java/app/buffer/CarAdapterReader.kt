/*
 * Binds to a vendor car-adapter service and polls it every 700 ms on its own HandlerThread,
 * keeping the latest integer read in lastResult. restart tears down any earlier thread, binding
 * and cached binders, then asks for a new binding and posts the first poll. The connection
 * callbacks set or clear adapterBinder, and that field decides what each poll does. After a
 * disconnect the unbound flag makes the next poll unbind and bind again instead of reading. All
 * shared state is in volatile fields that the connection callbacks and the polling thread both
 * touch.
 */
package app.buffer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import app.log.Logger

/**
 * Чтение через vendor-сервис com.gxa.appservice.caradapter.CarAdapterService
 * (интерфейс com.gxa.lib.caradapter.ICarAdapterService). Если сервиса на голове нет,
 * bindService не привязывается и опрос ничего не получает.
 */
object CarAdapterReader {
    /**
     * Application context used to bind and unbind; while it is null the poll task returns without
     * rescheduling.
     */
    @Volatile var appContext: Context? = null
    @Volatile var adapterBinder: IBinder? = null
    @Volatile var vendorBinder: IBinder? = null
    @Volatile var serviceBinder: IBinder? = null
    /**
     * Cleared while restart tears down and set again before binding; when false,
     * onServiceConnected ignores the binder and the poll task stops its chain.
     */
    @Volatile var active = false
    @Volatile var pollThread: HandlerThread? = null
    @Volatile var pollHandler: Handler? = null
    /**
     * Null before the first read, after a failed transaction, and after a disconnect.
     */
    @Volatile var lastResult: Int? = null
    /**
     * Set on disconnect so the next poll rebinds; cleared by a successful read or as soon as a
     * rebind is attempted.
     */
    @Volatile var unbound = false
    @Volatile var lastGear: Int? = null

    private const val TAG = "GacAdapterReader"
    private const val SERVICE_PKG = "com.gxa.appservice.caradapter"
    private const val SERVICE_CLS = "com.gxa.appservice.caradapter.CarAdapterService"
    const val DESCRIPTOR = "com.gxa.lib.caradapter.ICarAdapterService"
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1.
     */
    private const val TX_REQUEST_CAR_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 1   // 2
    private const val TX_ADAPTER_READ = IBinder.FIRST_CALL_TRANSACTION + 2          // 3
    private const val POLL_MS = 700L

    /** Запрашивает у ICarAdapterService (транзакция 2) binder адаптера по имени. */
    fun resolveAdapter(name: String): IBinder? {
        // Before the service connects there is no binder, so null is returned without any call.
        val b = adapterBinder ?: return null
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeString(name)
            b.transact(TX_REQUEST_CAR_SERVICE, data, reply, 0)
            // readException rethrows a remote exception carried in the reply, so a service-side
            // failure also ends in the catch and yields null.
            reply.readException()
            reply.readStrongBinder()
        } catch (t: Throwable) {
            Logger.warn("$TAG: resolveAdapter($name) failed: ${t.message}"); null
        } finally { reply.recycle(); data.recycle() }
    }

    val connection = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
            if (!active) return
            // Stored only while active; the next poll tick picks it up.
            adapterBinder = b
        }
        override fun onServiceDisconnected(n: ComponentName?) {
            // связь отвалилась → опрос привяжется к сервису заново
            adapterBinder = null; vendorBinder = null; serviceBinder = null; lastResult = null; unbound = true
            Logger.warn("$TAG: связь отвалилась → пересоединяюсь")
        }
    }

    /** Опрос: при живой связи читаем адаптер, после разрыва связи привязываемся заново. */
    val pollTask = object : Runnable {
        override fun run() {
            if (!active) return
            val ctx = appContext ?: return
            // Read once into a local because the connection callback can null the field during
            // this run.
            val binder = adapterBinder
            if (binder != null) {
                lastResult = transactInt(binder, DESCRIPTOR, TX_ADAPTER_READ)
                unbound = false
            } else if (unbound) {
                // Drops the old registration of the same ServiceConnection before binding it
                // again; an exception from an already dropped binding is ignored.
                try { ctx.unbindService(connection) } catch (_: Throwable) {}
                // Cleared before bindService, so a failed bind is not retried on later ticks; only
                // another disconnect sets it again.
                unbound = false
                try {
                    val intent = Intent().setComponent(ComponentName(SERVICE_PKG, SERVICE_CLS))
                    ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                } catch (t: Throwable) { Logger.error(t, "$TAG: bindService failed") }
            }
            // Reached on every path except the early returns, so the chain ends only when active
            // is false or appContext is null.
            pollHandler?.postDelayed(this, POLL_MS)
        }
    }

    fun restart(context: Context) {
        active = false
        // Pending ticks are removed before the looper quits, so no old poll runs after the
        // teardown.
        pollHandler?.removeCallbacks(pollTask); pollThread?.quitSafely()
        pollHandler = null; pollThread = null
        try { appContext?.unbindService(connection) } catch (_: Throwable) {}
        appContext = null; adapterBinder = null; vendorBinder = null; serviceBinder = null; lastResult = null
        // Application context, so the binding does not hold on to the caller's context.
        val app = context.applicationContext
        appContext = app; active = true; lastResult = null; unbound = false
        val bound = try {
            val intent = Intent().setComponent(ComponentName(SERVICE_PKG, SERVICE_CLS))
            app.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            Logger.error(t, "$TAG: bindService failed")
            false
        }
        // Polling starts anyway; without a connection each tick just reschedules.
        if (!bound) Logger.warn("$TAG: CarAdapterService not bound (service unavailable)")
        val t = HandlerThread("GacAdapterReader").apply { start() }
        pollThread = t
        // First tick posted at once on the new thread's looper.
        pollHandler = Handler(t.looper).also { it.post(pollTask) }
        Logger.info("$TAG: started, bindRequested=$bound")
    }

    /**
     * Sends only the interface token and reads one int; any failure is logged and returns null,
     * the same as no value.
     */
    fun transactInt(binder: IBinder, descriptor: String, code: Int): Int? {
        val d = Parcel.obtain(); val r = Parcel.obtain()
        return try {
            d.writeInterfaceToken(descriptor)
            // Flags 0 make a synchronous call, so the polling thread waits for the reply.
            binder.transact(code, d, r, 0)
            r.readException()
            r.readInt()
        } catch (t: Throwable) {
            Logger.warn("$TAG: call tx=$code failed: ${t.message}"); null
        } finally { r.recycle(); d.recycle() }
    }
}
