package app.tracking

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.CacheEvent
import app.device.model.CarEvent
import app.service.ServiceHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Base of the receiver sessions (USB, BLE, Wi-Fi). A session posts what it parses to [owner]
 * (MainService.fixLiveData), its link and sync events to [host] (MainService.statusFlow), takes
 * link events through [fixChannel] and runs queued commands one at a time in [executeCommand].
 */
abstract class GpsSessionBase(
    val owner: MutableLiveData<BaseFix>,
    val host: ServiceHost,
    val provider: DeadReckoningProvider
) {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set by the subclass once its link is up. */
    @Volatile var started = false

    /** Cleared to end the RetryScheduler loop. */
    @Volatile var active = false

    val fixChannel = Channel<GattEvent>(Channel.UNLIMITED)

    /** Commands waiting for executeCommand, in order. */
    val outbox = Channel<CarEvent>(Channel.UNLIMITED)

    private val mainHandler = Handler(Looper.getMainLooper())

    open fun start() {
        active = true
        scope.launch { with(QueueDrainer(this@GpsSessionBase)) { drain() } }
        scope.launch {
            for (command in outbox) {
                try {
                    executeCommand(command)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    (command as? BluetoothCommand)?.callback?.invoke(false)
                }
            }
        }
    }

    abstract fun stop()

    abstract suspend fun refresh()

    abstract suspend fun executeCommand(command: CarEvent)

    abstract fun handleRequest(request: GattEvent)

    open fun onReady() {}

    /** The device name shown for this session, null while it is not known. */
    open fun screenName(): String? = null

    /** Called about once a second by RetryScheduler: lets the session reconnect or poll. */
    open suspend fun onLocationDelayed() {
        refresh()
    }

    /**
     * Hands a parsed fix or device event to the service. Each event is set on the main thread,
     * because postValue would keep only the last of several posted before it runs.
     */
    fun processEvent(event: BaseFix) {
        if (Looper.myLooper() == Looper.getMainLooper()) owner.value = event
        else mainHandler.post { owner.value = event }
    }

    fun dispatchMessage(event: CacheEvent) {
        host.tryEmit(event)
    }

    fun sendCommand(command: CarEvent) {
        outbox.trySend(command)
    }

    fun enqueue(command: BluetoothCommand) {
        sendCommand(command)
    }
}
