/*
 * Reads vehicle data from a system service that it gets from the hidden ServiceManager by
 * reflection, using hand-built Parcels for the getData, register and unregister transactions.
 * start fetches the binder, reads all ids once, and registers a listener stub. Only if the service
 * confirms registration does it start a 1 s poll on its own HandlerThread. Each tick repeats
 * getData and hands each value to dispatchValue, which converts speed and maps gear codes into
 * CarSensorHub calls. Values are matched to ids by array position. stop ends the poll,
 * unregisters, and clears binder, listener and registered, so a later start repeats the whole
 * setup.
 */
package app.buffer

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import app.log.Logger

/**
 * Клиент GWM-адаптера (сервис «gwm_adapter», дескриптор
 * com.gwm.android.adapter.IGwmAdapterService): getData(packageName, dataIds),
 * registerDataChangeListener / unregisterDataChangeListener и опрос раз в секунду.
 */
object GwmAdapterInterface {
    /**
     * Written as the interface token at the head of every request.
     */
    private const val DESCRIPTOR = "com.gwm.android.adapter.IGwmAdapterService"
    private const val TX_GET_DATA = IBinder.FIRST_CALL_TRANSACTION + 0      // 1
    private const val TX_REGISTER = IBinder.FIRST_CALL_TRANSACTION + 2      // 3 (registerDataChangeListener)
    private const val TX_UNREGISTER = IBinder.FIRST_CALL_TRANSACTION + 3    // 4 (unregisterDataChangeListener)

    /**
     * True only after the service answered registration with a nonzero int; while true, start
     * returns at once.
     */
    @Volatile private var registered = false
    val speedDataIds = arrayOf("car.basic.vehicle_speed")
    /** скорость, КПП, текущая передача и состояние предпросмотра AVM. */
    private val allDataIds = listOf(
        "car.basic.vehicle_speed", "car.basic.gear_status",
        "car.basic.current_gear", "sys.avm.preview_status")

    var binder: IBinder? = null
    private var listener: SpeedListenerStub? = null

    @Volatile private var pollThread: HandlerThread? = null
    @Volatile var pollHandler: Handler? = null
    @Volatile var polling = false
    /**
     * Reset by start and raised once per tick.
     */
    var pollCount = 0
    /**
     * Package name sent with each polled getData, copied in start.
     */
    @Volatile var packageName: String = ""
    private const val POLL_MS = 1000L

    private val pollTask = object : Runnable {
        override fun run() {
            // Clearing polling stops the chain at the next tick.
            if (!polling) return
            pollData(packageName)
            pollCount++
            pollHandler?.postDelayed(this, POLL_MS)
        }
    }

    /** Опрос allDataIds через getData и разбор ответов. */
    private fun pollData(name: String) {
        val b = binder ?: return
        // A failed transaction is swallowed without logging and that tick dispatches nothing.
        val results = runCatching { getData(name, allDataIds.toTypedArray(), b) }.getOrNull() ?: return
        // A reply shorter than the id list gives null for the missing positions, which
        // dispatchValue skips.
        allDataIds.forEachIndexed { i, dataId -> dispatchValue(dataId, results.getOrNull(i)) }
    }

    /** Разбор значения по dataId: скорость (км/ч → м/с) и передача уходят в CarSensorHub. */
    fun dispatchValue(dataId: String, raw: String?) {
        if (raw.isNullOrBlank()) return
        // Speed accepts a decimal comma: "36,0" becomes 36.0 km/h, then 10 m/s; unparsable text is
        // dropped.
        when (dataId) {
            "car.basic.vehicle_speed" -> raw.trim().replace(',', '.').toFloatOrNull()?.let { kmh ->
                CarSensorHub.onSpeedUpdate("gwm_adapter", kmh / 3.6f, null)
            }
            "car.basic.gear_status" -> raw.trim().toIntOrNull()?.let { p ->
                val kind = when (p) { 2, 3 -> CarSourceKind.PARK; 4 -> CarSourceKind.DRIVE; else -> null }
                // gear_status 2 or 3 maps to PARK and 4 to DRIVE, passing the raw code as
                // shifterState; other codes make no call.
                if (kind != null) CarSensorHub.applyStatus(
                    "gwm_adapter", kind, shifterState = p)
            }
            "car.basic.current_gear" -> raw.trim().toIntOrNull()?.let { s ->
                when (s) {
                    // current_gear 8 reports DRIVE and 1 reports PARK, passing the value as
                    // parkingBrake; any other value is ignored.
                    8 -> CarSensorHub.applyStatus("gwm_adapter", CarSourceKind.DRIVE,
                        parkingBrake = s)
                    1 -> CarSensorHub.applyStatus("gwm_adapter", CarSourceKind.PARK,
                        parkingBrake = s)
                }
            }
            "sys.avm.preview_status" -> raw.trim().toIntOrNull()
        }
    }

    /** Останавливает опрос и снимает подписку. Повторный вызов безопасен. */
    fun stop(context: Context?) {
        // Also checks pollThread, so a thread left without the polling flag is still shut down.
        if (polling || pollThread != null) {
            polling = false
            pollHandler?.removeCallbacks(pollTask)
            pollThread?.quitSafely()
            pollHandler = null; pollThread = null
            Logger.info("GwmAdapterInterface: speed poll stopped")
        }
        val b = binder; val l = listener
        if (b != null && l != null) {
            // A null context sends an empty package name; a failure is logged and the state below
            // is still cleared.
            runCatching { unregisterListener(context?.packageName ?: "", l, b) }
                .onFailure { Logger.error(it, "GwmAdapterInterface: unregisterDataChangeListener failed") }
        }
        // Cleared in every case, so the next start fetches the service and registers again.
        registered = false; binder = null; listener = null
    }

    /** Находит сервис, читает начальные значения, подписывается на изменения и запускает
     *  опрос. Если подписка уже есть, сразу возвращает true. */
    fun start(ctx: Context): Boolean {
        if (registered) return true
        // No service means false with no state changed.
        val gwm = getGwmService() ?: return false
        val pkg = ctx.packageName
        binder = gwm
        listener = SpeedListenerStub(1)
        runCatching {
            // A failed initial read is only logged; registration is still attempted.
            getData(pkg, allDataIds.toTypedArray(), gwm)
        }.onFailure { Logger.error(it, "GwmAdapterInterface: initial getData failed") }
            .onSuccess { got -> allDataIds.forEachIndexed { i, dataId -> dispatchValue(dataId, got.getOrNull(i)) } }
        // A throw or a zero reply leaves registered false and starts no poll, yet binder and
        // listener stay set for stop to use.
        registered = runCatching { registerListener(pkg, allDataIds.toTypedArray(), listener!!, gwm) }
            .onFailure { Logger.error(it, "GwmAdapterInterface: registerDataChangeListener failed") }
            .getOrDefault(false)
        // The polling check keeps a second start from creating another poll thread.
        if (registered && !polling) {
            polling = true
            packageName = pkg
            pollCount = 0
            pollThread = HandlerThread("GwmSpeedPoll").apply { start() }
            pollHandler = Handler(pollThread!!.looper).also { it.post(pollTask) }
            Logger.info("GwmAdapterInterface: speed poll started (1000ms)")
        }
        return registered
    }

    /** ServiceManager.getService("gwm_adapter"). */
    fun getGwmService(): IBinder? = runCatching {
        // getService returns null when no service has that name, and a reflection failure is
        // logged; both give null.
        val sm = Class.forName("android.os.ServiceManager")
        sm.getMethod("getService", String::class.java).invoke(null, "gwm_adapter") as? IBinder
    }.onFailure { Logger.error(it, "GwmAdapterInterface: ServiceManager.getService failed") }.getOrNull()

    /** getData(packageName, dataIds) → массив значений в порядке dataIds. */
    fun getData(packageName: String, dataIds: Array<String>, binder: IBinder): Array<String> {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            // The field order (int 1, package name, id array, null array, int 1) must match what
            // the service unmarshals, or the call fails.
            data.writeInt(1); data.writeString(packageName)
            data.writeStringArray(dataIds)
            data.writeStringArray(null)
            data.writeInt(1)
            binder.transact(TX_GET_DATA, data, reply, 0)
            reply.readException()
            // A null array becomes empty, so callers index with getOrNull.
            return reply.createStringArray() ?: emptyArray()
        } finally { reply.recycle(); data.recycle() }
    }

    /** registerDataChangeListener(packageName, dataIds, callback) → bool ok. */
    fun registerListener(
        packageName: String, dataIds: Array<String>, listener: SpeedListenerStub, binder: IBinder,
    ): Boolean {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeString(packageName)
            data.writeStringArray(dataIds)
            data.writeStrongBinder(listener)
            binder.transact(TX_REGISTER, data, reply, 0)
            reply.readException()
            // Any nonzero reply counts as success.
            return reply.readInt() != 0
        } finally { reply.recycle(); data.recycle() }
    }

    /** unregisterDataChangeListener(packageName, listener) (транзакция 4). */
    fun unregisterListener(packageName: String, listener: SpeedListenerStub, binder: IBinder) {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeString(packageName)
            data.writeStrongBinder(listener)
            binder.transact(TX_UNREGISTER, data, reply, 0)
            reply.readException()
            // The result is read and discarded; exceptions reach the caller, and stop catches
            // them.
            reply.readInt()
        } finally { reply.recycle(); data.recycle() }
    }

}
