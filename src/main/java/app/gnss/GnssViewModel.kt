package app.gnss

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.connection.ConnectionType
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.CacheEvent
import app.device.model.CacheCleared
import app.device.model.CarEvent
import app.device.model.CommandType2
import app.device.model.DeviceConfiguration
import app.device.model.MarkerStyle
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.ServiceUiState
import app.device.model.TrackSeries
import app.settings.FixStatus
import app.settings.FixTracker
import app.settings.SatSample
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class GnssViewModel : ViewModel() {

  /**
   * Timestamps of -1 mean "not yet seen", so the very first satellite batch never triggers the 10
   * s reset below.
   */
  val fixTracker = FixTracker().apply {
    status = FixStatus.UNKNOWN
    weakSince = -1L
    lastSatelliteTime = -1L
    elapsed = -1
    elapsedTime = -1L
  }

  val liveData = MutableLiveData<BaseFix>()
  val liveDataView: MutableLiveData<BaseFix> = liveData

  val locationLive = MutableLiveData<ConnectionType>(ConnectionType.NOT_SET)
  val locationLiveView: MutableLiveData<ConnectionType> = locationLive

  val sourceFlow = MutableStateFlow<CacheEvent>(CacheCleared)
  val sourceFlowView: MutableStateFlow<CacheEvent> = sourceFlow

  val fixFlow = MutableStateFlow<DeviceConfiguration?>(null)
  val fixFlowView: MutableStateFlow<DeviceConfiguration?> = fixFlow

  val satelliteFlow = MutableStateFlow(ServiceUiState())
  val satelliteFlowView = satelliteFlow

  val eventChannel = MutableSharedFlow<CarEvent>(
    replay = 1,
    onBufferOverflow = BufferOverflow.SUSPEND,
  )
  val eventChannelView = eventChannel

  val stateFlow: MutableStateFlow<Pair<Boolean, Boolean>?> = MutableStateFlow(null)
  val stateFlowView: MutableStateFlow<Pair<Boolean, Boolean>?> = stateFlow

  /** The label MainActivity.selectTab asks the details page to show. */
  val selectedLabel = MutableLiveData<String>()

  fun emitSignal(event: CarEvent) {
    // emit suspends while a subscriber has not yet taken the previous event, so the event waits
    // for room instead of being lost.
    viewModelScope.launch { eventChannel.emit(event) }
  }

  fun onLocationEvent(event: BaseFix) {
    val now = System.currentTimeMillis()
    when (event) {
      is PagedList<*> -> {
        val first = event.items.firstOrNull()
        // An empty list also passes: no samples gives strongCount 0 and maxStrength 0, so it
        // counts as weak signal.
        if (first == null || first is MarkerStyle) {
          val samples = event.items.map { SatSample(it.id, it.strength(), it.inUse()) }
          synchronized(fixTracker) {
            // Samples arriving more than 10 s after the previous batch start a fresh assessment.
            val last = fixTracker.lastSatelliteTime
            if (last >= 0L && now - last > 10000L) {
              fixTracker.status = FixStatus.UNKNOWN
              fixTracker.weakSince = -1L
            }
            fixTracker.lastSatelliteTime = now
            val strongCount = samples.count { it.strength >= 15 }
            val maxStrength = samples.maxOfOrNull { it.strength } ?: 0
            // Weak means fewer than 4 satellites at strength 15 or more and none reaching 25, e.g.
            // strengths 14, 20, 22 are weak, while one at 25 is enough.
            if (strongCount < 4 && maxStrength < 25) {
              // A present fix survives up to 60 s of weak signal before it counts as absent.
              if (fixTracker.weakSince < 0L) {
                fixTracker.weakSince = now
              }
              // E.g. weakSince 1000 keeps a PRESENT fix until now reaches 61000; any other status
              // drops to ABSENT at once.
              if (fixTracker.status != FixStatus.PRESENT || now - fixTracker.weakSince >= 60000L) {
                fixTracker.status = FixStatus.ABSENT
              }
            } else {
              fixTracker.weakSince = -1L
              fixTracker.status = FixStatus.PRESENT
            }
            fixTracker.update(now)
          }
        }
      }

      is TrackSeries -> fixTracker.recordElapsed(event.elapsedTime.toInt(), now)

      is NullCommand -> fixTracker.reset()

      else -> Unit
    }
    // Every event is forwarded here, including types the tracker ignores.
    liveData.postValue(event)
  }

  /**
   * Sends a UBX message as a command that the link answers with [doneCommand], and waits up to
   * [timeoutMs] for the command's callback; false when it fails or does not come in time.
   */
  suspend fun sendUbxMessageSuspend(
    message: ByteArray,
    doneCommand: CommandType2,
    sendCommand: CommandType2,
    timeoutMs: Long,
  ): Boolean = withTimeoutOrNull(timeoutMs) {
    suspendCancellableCoroutine<Boolean> { cont ->
      emitSignal(BluetoothCommand(message, sendCommand, doneCommand, false) { ok -> if (cont.isActive) cont.resume(ok) })
    }
  } ?: false
}
