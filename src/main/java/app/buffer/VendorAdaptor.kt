/*
 * Connects to a vendor adaptor service over a raw binder, receives integer property values and
 * turns four wheel-speed properties into a vehicle speed for CarSensorHub. bind() starts the
 * connection and keeps the application context. transactRegister and transactUnregister speak the
 * service's parcel protocol. release() unregisters listeners, unbinds and clears the cached
 * values. Incoming values go through dispatchProperty, where wheel properties feed onWheelRaw; one
 * other property updates vehicle info and republishes or zeroes the speed when wheel data stalls.
 */
package app.buffer

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import app.log.Logger

/**
 * Прямой клиент к Harman CarVendorAdaptor: биндится к сервису, принимает значения
 * property через колбэки и передаёт скорость колёс в CarSensorHub.
 */
object VendorAdaptor {

    // Property скорости четырёх колёс (raw × 0.0625 = км/ч).
    val propIds = intArrayOf(
        557842836,
        557842838,
        557842840,
        557842842,
    )

    /**
     * Callback stubs registered with the service; release() walks and clears this list under its
     * own monitor.
     */
    val listeners = ArrayList<VendorCallbackStub>()
    /**
     * Guards the wheel caches and timestamps shared by the dispatch path and release().
     */
    val lock = Any()
    // Последние raw-значения колёс и время их получения.
    val rawValues = IntArray(4) { -1 }
    val rawTimes = LongArray(4)
    var lastWheelTime = 0L
    /**
     * Republished by dispatchProperty when wheel packets stall.
     */
    var wheelSpeed = 0f          // м/с, последнее валидное значение
    /**
     * Set whenever a speed is published from here, which limits fallback republishing to once per
     * second.
     */
    var lastSpeedTime = 0L

    // Момент первого значения property 0x21400228.
    var firstSeenTime = 0L
    /**
     * Counts published wheel speeds and is used only to thin the info log.
     */
    var sampleCount = 0

    // Bind state
    @Volatile var connection: BinderServiceConnection? = null
    @Volatile var binder: IBinder? = null
    @Volatile var appContext: Context? = null

    /**
     * Биндится к adaptor-сервису если его ещё нет. Идемпотентно.
     * @return true если bindService запущен (не означает что binder уже получен)
     */
    fun bind(context: Context): Boolean {
        // A stored connection returns true without binding again, even if the service never
        // connected.
        if (connection != null) return true
        val appCtx = context.applicationContext
        appContext = appCtx
        val conn = BinderServiceConnection(3)
        val ok = try {
            val intent = Intent().apply {
                setClassName("com.harman.carvendoradaptor",
                    "com.harman.carvendoradaptor.CarVendorAdaptorService")
            }
            // A false return or a thrown error leaves connection null and clears appContext, so
            // the next call retries.
            appCtx.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (t: Throwable) {
            Logger.instance.w(t, "HarmanVendorAdaptor: bindService failed")
            false
        }
        if (ok) {
            connection = conn
            Logger.instance.info("HarmanVendorAdaptor: bindService OK, ждём подключения")
        } else appContext = null
        return ok
    }

    /** Отключает service и снимает регистрацию колбэков. */
    fun release(context: Context?) {
        // Unregistering needs a binder; without one, listeners stay in the list and only the
        // unbind below runs.
        val b = binder
        if (b != null) synchronized(listeners) {
            listeners.forEach { l ->
                try { transactUnregister(b, l) }
                catch (t: Throwable) { Logger.instance.w(t, "HarmanVendorAdaptor: unregister failed") }
            }
            listeners.clear()
        }
        // unbindService требует Context: берём переданный либо сохранённый appCtx из bind().
        val conn = connection
        val ctx = context?.applicationContext ?: appContext
        if (conn != null && ctx != null) {
            try { ctx.unbindService(conn) }
            catch (t: Throwable) { Logger.instance.w(t, "HarmanVendorAdaptor: unbindService failed") }
        }
        // Fields are cleared even when unbinding failed, so a later bind() starts fresh.
        connection = null
        binder = null
        appContext = null
        synchronized(lock) {
            rawValues.fill(-1); rawTimes.fill(0L)
            lastWheelTime = 0L; wheelSpeed = 0f; lastSpeedTime = 0L; firstSeenTime = 0L
        }
    }

    fun dispatchProperty(propId: Int, value: Any?) {
        // Для int prop'ов приходит Number, разворачиваем в типизированный колбэк.
        val intValue = (value as? Number)?.toInt() ?: return
        when (propId) {
            557842836, 557842838, 557842840, 557842842 -> onWheelRaw(propId, intValue)
            557842984 -> {
                // 0x21400228. Заодно раз в секунду повторяем скорость колёс, если их пакеты
                // не приходят 3 с, либо публикуем 0, если колёс не было 5 с с первого значения.
                val now = SystemClock.elapsedRealtime()
                // Example: wheels last published at 10 000 ms, so a value at 13 000 republishes
                // wheelSpeed. If no wheel ever arrived, 0 is published from 5 s after this
                // property's first value.
                val fallbackSpeed: Float? = synchronized(lock) {
                    if (firstSeenTime == 0L) firstSeenTime = now
                    val speed: Float? = if (now - lastSpeedTime >= 1000L) {
                        if (lastWheelTime > 0L) {
                            if (now - lastWheelTime >= 3000L) wheelSpeed else null
                        } else if (firstSeenTime > 0L && now - firstSeenTime >= 5000L) {
                            0f
                        } else null
                    } else null
                    if (speed != null) lastSpeedTime = now
                    speed
                }
                // Integer division by 10 turns 1234 into 123.
                if (intValue in 0..30000) {
                    CarSensorHub.updateVehicleInfo("harman_gwmv2", null, intValue / 10)
                }
                // CarSensorHub is called only after lock is released.
                if (fallbackSpeed != null) {
                    CarSensorHub.onSpeedUpdate("harman_gwmv2", fallbackSpeed, null)
                }
            }
        }
    }

    fun onWheelRaw(propId: Int, raw: Int) {
        // Unknown properties and raw values outside 0..4800 return before the cache is touched.
        val idx = propIds.indexOf(propId)
        if (idx < 0) return
        if (raw < 0 || raw >= 4801) {
            Logger.instance.d("HarmanVendorAdaptor: невалидный raw колеса $raw (prop 0x%08x)", propId)
            return
        }
        val now = SystemClock.elapsedRealtime()
        val speed: Float? = synchronized(lock) {
            rawValues[idx] = raw
            rawTimes[idx] = now
            lastWheelTime = now
            // Учитываем только колёса, обновлённые за последние 3 с.
            val raws = IntArray(4) { i -> if (now - rawTimes[i] <= 3000L) rawValues[i] else -1 }
            var sumRaw = 0L
            var count = 0
            for (r in raws) {
                if (r in 0..4800) {
                    sumRaw += r
                    count++
                }
            }
            // Среднее raw × 0.0625 = км/ч, /3.6 → м/с.
            val mainSpeed = if (count == 0) null else sumRaw.toFloat() / count * 0.0625f / 3.6f
            if (mainSpeed != null) {
                wheelSpeed = mainSpeed
                lastSpeedTime = now
            }
            mainSpeed
        }
        if (speed != null) {
            CarSensorHub.onSpeedUpdate("harman_gwmv2", speed, null)
            val n = sampleCount
            // Logs the first five speeds and then every 600th.
            if (n < 5 || n % 600 == 0) {
                Logger.instance.info(
                    "HarmanVendorAdaptor: wheel 0x%08x raw=%d → %.2f м/с (n=%d)",
                    propId, raw, speed, sampleCount
                )
            }
            sampleCount++
        }
    }

    /**
     * Sends the token, listener binder and property id synchronously; readException rethrows a
     * remote error, and a non-zero reply int means success.
     */
    fun transactRegister(b: IBinder, l: VendorCallbackStub, propId: Int): Boolean {
        // Транзакция 1 — регистрация колбэка на property.
        val args = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            args.writeInterfaceToken("com.harman.carvendoradaptor.ICarVendorAdaptor")
            args.writeStrongBinder(l)
            args.writeInt(propId)
            b.transact(1, args, reply, 0)
            reply.readException()
            reply.readInt() != 0
        } finally {
            // Parcels are recycled even when transact throws; the exception still reaches the
            // caller.
            reply.recycle(); args.recycle()
        }
    }

    /**
     * Same layout as transactRegister without the property id; the reply int is read and
     * discarded.
     */
    fun transactUnregister(b: IBinder, l: VendorCallbackStub) {
        // Транзакция 2 — снятие колбэка.
        val args = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            args.writeInterfaceToken("com.harman.carvendoradaptor.ICarVendorAdaptor")
            args.writeStrongBinder(l)
            b.transact(2, args, reply, 0)
            reply.readException()
            reply.readInt()
        } finally {
            reply.recycle(); args.recycle()
        }
    }
}
