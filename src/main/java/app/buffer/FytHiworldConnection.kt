package app.buffer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import app.debuglog.Utils
import app.log.Logger
import app.tracking.SpoofDetector

/**
 * Owns the FYT/HiWorld toolkit IPC: binds the toolkit service, holds the field
 * callbacks and hands byte frames to [FrameBuffer]. Connection state, the last
 * connect error, the speed and the per-frame diagnostic counters live here and
 * are logged by [logState].
 */
internal object FytHiworldConnection {
    /** Reverse state field: value 1 = reverse. */
    private const val FIELD_REVERSE = 12
    /**
     * The first int of this field's value becomes canId.
     */
    private const val FIELD_CAN_ID = 1000
    /** Frame data field, delivered as an int array. */
    private const val FIELD_BYTE_FRAME = 1019
    private const val FIELD_AIR_TEMPERATURE_FAHRENHEIT = 40

    @Volatile var toolkitBinder: IBinder? = null
    @Volatile var moduleBinder: IBinder? = null
    @Volatile var bound = false
    var context: Context? = null

    val frameBuffer = BufferHolder(FrameSink())

    @Volatile var canId = -1
    @Volatile var connectionState = 0
    @Volatile var rawCount = 0
    @Volatile var framesCount = 0
    @Volatile var badFrameCount = 0
    @Volatile var s32Count = 0
    @Volatile var s1aCount = 0
    /**
     * NaN means no speed yet, and logState prints it as empty.
     */
    @Volatile var speedKmh: Float = Float.NaN
    @Volatile var lastCommand = 0
    @Volatile var reverseState = -1
    @Volatile var temperature = -1
    /** Non-empty when the last [connect] failed (stage-prefixed reason); empty = OK/idle. */
    @Volatile var lastError = ""

    var handlerThread: HandlerThread? = null
    var handler: Handler? = null

    /** Field callbacks for the toolkit and the module binder. */
    val toolkitCallback = CallbackBinder(CallbackDispatcher(0))
    val moduleCallback = CallbackBinder(CallbackDispatcher(1))

    val serviceConnection = BinderServiceConnection(1)
    val connectionTask = PollTask(7)

    /** Sends one register/unregister call for [field] to [target]. */
    fun setFieldRegistration(target: IBinder, callback: Binder, field: Int, register: Boolean): Boolean {
        val data = android.os.Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteModule")
            data.writeStrongBinder(callback)
            data.writeInt(field)
            // Code 3 registers with a trailing int 1, and code 4 unregisters. Because the call is
            // one-way, true only means it was sent.
            if (register) data.writeInt(1)
            target.transact(if (register) 3 else 4, data, null, android.os.IBinder.FLAG_ONEWAY)
        } catch (t: Throwable) {
            Logger.warn("FytHiworld: ${if (register) "register" else "unregister"}(field=$field) → ${t.message}")
            false
        } finally {
            data.recycle()
        }
    }

    /** Requests module [feature] from the toolkit [binder]. Returns its binder,
     *  or null when the transaction is not handled or fails. */
    fun getRemoteModule(binder: IBinder, feature: Int): IBinder? {
        val data = android.os.Parcel.obtain()
        val reply = android.os.Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.syu.ipc.IRemoteToolkit")
            data.writeInt(feature)
            // If transact returns false, the call was not handled and null is returned.
            // readException rethrows a remote error, which the catch turns into null.
            if (binder.transact(1, data, reply, 0)) {
                reply.readException()
                reply.readStrongBinder()
            } else {
                null
            }
        } catch (t: Throwable) {
            Logger.warn("FytHiworld: getRemoteModule($feature) → ${t.message}")
            null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /** Binds the toolkit service (idempotent via [bound]) on the application
     *  context. Stores a reason in [lastError] when the bind is rejected
     *  (`bind_rejected`) or throws (`bind_<Type>`); both leave [bound] false. */
    fun connect(context: Context): Boolean {
        // Already bound means no second bind. lastError is not cleared on this path.
        if (bound) return true
        // The application context is kept for the later unbind and outlives the caller's context.
        val appContext = context.applicationContext
        this.context = appContext
        val intent = Intent("com.syu.ms.toolkit").setComponent(ComponentName("com.syu.ms", "app.ToolkitService"))
        return try {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            val result = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            bound = result
            Logger.info("FytHiworld: bindService(com.syu.ms/app.ToolkitService) → $result")
            if (!result) { lastError = "bind_rejected"; logState("bind_rejected") }
            result
        } catch (t: Throwable) {
            Logger.error(t, "FytHiworld: bindService failed")
            lastError = "bind_${t.javaClass.simpleName}"
            logState("bind_failed")
            bound = false
            false
        }
    }

    /** Stops the handler thread, unregisters every field callback and unbinds the
     *  service. Idempotent — every branch is guarded by [handler]/[handlerThread]/
     *  [toolkitBinder]/[moduleBinder]/[bound]. */
    fun disconnect() {
        // Pending handler work is dropped first so nothing queued runs against binders being torn
        // down.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        handlerThread?.quitSafely()
        handlerThread = null
        // Unregisters with the same callback object that was registered for each field.
        toolkitBinder?.let { t ->
            listOf(FIELD_CAN_ID, FIELD_BYTE_FRAME).forEach { field ->
                setFieldRegistration(t, toolkitCallback, field, false)
            }
        }
        moduleBinder?.let { m ->
            listOf(FIELD_REVERSE, FIELD_AIR_TEMPERATURE_FAHRENHEIT).forEach { field ->
                setFieldRegistration(m, moduleCallback, field, false)
            }
        }
        toolkitBinder = null
        moduleBinder = null
        if (bound) {
            // Unbind errors are swallowed, and bound is reset either way.
            runCatching { context?.unbindService(serviceConnection) }
            bound = false
        }
        context = null
    }

    /** One-line state snapshot, logged and recorded as a dev note. */
    fun logState(state: String) {
        val kmh = if (speedKmh.isNaN()) "" else speedKmh.toString()
        // A zero command prints empty; any other value prints as hex, e.g. 26 → 0x1a.
        val cmd = if (lastCommand != 0) "0x" + Integer.toHexString(lastCommand) else ""
        val line = Utils.concatToBuilder("# CAR_SENSORS=fyt state:", state, " conn:").append(connectionState)
            .append(" can:").append(canId)
            .append(" raw:").append(rawCount)
            .append(" frames:").append(framesCount)
            .append(" bad:").append(badFrameCount)
            .append(" s32:").append(s32Count)
            .append(" s1a:").append(s1aCount)
            .append(" kmh:").append(kmh)
            .append(" cmd:").append(cmd)
            .append(" rev:").append(reverseState)
            .append(" temp:").append(temperature)
            .append(" err:").append(lastError)
            .toString()
        Logger.info(Utils.concatTwo("FytHiworld: ", line))
        // A failure to record the dev note is ignored, so logging state cannot throw from here.
        runCatching { SpoofDetector.setLastNote(line) }
    }
}
