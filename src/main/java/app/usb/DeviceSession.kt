package app.usb

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.DeviceConfiguration
import app.device.model.NeverChecked
import app.device.model.SyncMode
import app.device.model.SyncReason
import app.device.model.SyncStateChanged
import app.device.model.TimedStatus
import app.log.Logger
import app.service.ServiceHost
import app.setup.BooleanToString
import app.status.StatusUtils
import app.strings.StringDecoder
import app.tracking.DeadReckoningProvider
import app.tracking.GpsSessionBase
import kotlinx.coroutines.launch

/**
 * A receiver session that syncs its module with the server (BLE and USB): what DeviceSyncJob
 * reads and sets on it, and the request that starts one sync at a time.
 */
abstract class DeviceSession(
    val context: Context,
    owner: MutableLiveData<BaseFix>,
    host: ServiceHost,
    provider: DeadReckoningProvider
) : GpsSessionBase(owner, host, provider) {

    /** The module's time sync over this link. */
    abstract val clockSync: TimeSyncClient

    abstract val deviceInfo: DeviceConfiguration

    /** The module link is up. */
    abstract fun isConnected(): Boolean

    /** The module's configuration has been read. */
    abstract fun isLinkReady(): Boolean

    /** The module's serial, firmware and MGA date are known. */
    abstract val handshakeComplete: Boolean

    // The last sync status: a pending TimedStatus, then the outcome DeviceSyncJob sets.
    var syncStatus: StatusUtils = NeverChecked

    var operationPending = false
    @Volatile
    var retryRequested = false
    @Volatile
    var reconnectPending = false

    var throttled = false

    // Set while the assist data last fed came from a fallback source.
    @Volatile var usingFallback = false

    // Name of the internet state the last sync saw, for the trace.
    @Volatile var stateName: String? = null

    // The trace of the running sync; a config read after it reports the module's MGA counters.
    @Volatile var listener: AssistTrace? = null

    val serverUrl: String? get() = stateName

    fun setState(trace: AssistTrace?) {
        listener = trace
    }

    fun isThrottled(): Boolean = throttled

    fun enqueueCommand(command: BluetoothCommand) {
        sendCommand(command)
    }

    suspend fun isInternetAvailable(): Boolean = BluetoothGpsConnection.isInternetAvailable(this)

    fun getServerHost(): String? = BluetoothGpsConnection.getServerHost(this)

    fun reasonFor(e: Exception): SyncReason = BluetoothGpsConnection.classifyError(this, e)

    fun onSyncSucceeded() {
        usingFallback = false
    }

    fun onFallbackApplied() {
        usingFallback = true
    }

    fun requestOperation(mode: SyncMode, force: Boolean): Boolean {
        val logger = Logger.instance
        logger.debug(StringDecoder.decode(-8854406055807433667L) + mode)
        // Only one operation runs at a time. A ROUTINE request made while one is pending is not
        // queued, only flagged in retryRequested.
        if (operationPending) {
            if (mode == SyncMode.ROUTINE) {
                retryRequested = true
            }
            logger.debug(StringDecoder.decode(-8854405256943516611L))
            return false
        }
        if (started && isConnected() && isLinkReady()) {
            // A ROUTINE request is also refused when StatusUtils.shouldRefresh rejects the last
            // pending command against the 30 s window. Other modes skip this check.
            if (mode == SyncMode.ROUTINE && !StatusUtils.shouldRefresh(syncStatus, System.currentTimeMillis(), commandTimeoutMs)) {
                logger.debug(StringDecoder.decode(-8854405793814428611L) + syncStatus)
                return false
            }
            if (throttled && !force) {
                logger.debug(StringDecoder.decode(-8854406244785994691L))
                return false
            }
            // A forced request clears the throttle, so later unforced requests are no longer
            // blocked by it.
            if (force) {
                throttled = false
            }
            operationPending = true
            retryRequested = false
            if (mode == SyncMode.RECONNECT) {
                reconnectPending = false
            }
            // The pending status is stored and announced before the sync job is launched, so
            // listeners see it first.
            val status = TimedStatus(mode, System.currentTimeMillis())
            syncStatus = status
            dispatchMessage(SyncStateChanged(status))
            scope.launch { DeviceSyncJob(mode, this@DeviceSession).run() }
            return true
        }
        // The refusal log lists started, connected and configured, in that order.
        val builder = StringBuilder()
        builder.append(StringDecoder.decode(-8854405463101946819L))
        BooleanToString.appendWithLabel(builder, started, -8854405622015736771L)
        BooleanToString.appendWithLabel(builder, isConnected(), -8854405703620115395L)
        logger.info(builder.append(isLinkReady()).toString())
        return false
    }

    val commandTimeoutMs = 30000L
}
