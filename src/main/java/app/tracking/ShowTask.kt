package app.tracking

import android.content.Context
import app.device.model.DeviceConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.velneno.hwgps.service.MainService
import kotlin.coroutines.coroutineContext

/**
 * The firmware update the user starts: sends the firmware the last check found to the module
 * through the receiver session (MainService.sendCommand) and tells [callback] whether the module
 * took it. While it runs it is FirmwareUpdater.timerJob.
 */
class ShowTask(
    private val source: UpdateSource,
    private val info: DeviceConfiguration?,
    private val context: Context,
    private val callback: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        val version = FirmwareUpdater.getTargetFirmware()
        val service = MainService.instance
        if (version == null || service == null) {
            callback(false)
            return
        }
        FirmwareUpdater.timerJob = coroutineContext[Job]
        try {
            FirmwareUpdater.installFirmware(context, version, info, source == UpdateSource.MANUAL) { service.sendCommand(it) }
        } finally {
            FirmwareUpdater.timerJob = null
        }
        callback(FirmwareUpdater.getState().firmwarePhase !is Event.ErrorEvent)
    }
}
