/*
 * Applies each service status event to the view model and the activity. Every event is stored as
 * the latest source. A config change publishes its config to the fix flow, and a Bluetooth
 * disconnect or FrameBuffer clears it. Each config change also stores the config's
 * subscriptionEndDate on the activity as the device type and applies a pending update.
 */
package app.setup

import app.strings.StringDecoder
import app.device.model.BtStateChanged
import app.device.model.CacheEvent
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.FrameBuffer
import app.overlay.FloatingOverlay
import app.overlay.HudOverlay
import kotlinx.coroutines.flow.FlowCollector
import org.velneno.hwgps.MainActivity

internal class StatusSink(private val activity: MainActivity) : FlowCollector<CacheEvent> {

    override suspend fun emit(event: CacheEvent) {
        val viewModel = activity.viewModel
        val deviceConfigFlow = viewModel.fixFlow
        viewModel.sourceFlow.value = event

        when (event) {
            is DeviceConfigChanged -> {
                deviceConfigFlow.value = event.config
            }
            is BtStateChanged -> {
                if (event.btState == ConnectionState2.DISCONNECTED) {
                    deviceConfigFlow.value = null
                }
            }
            FrameBuffer -> {
                deviceConfigFlow.value = null
            }
            else -> {}
        }

        if (event is DeviceConfigChanged) {
            val config = event.config
            activity.deviceTypeString = config.subscriptionEndDate
            // This runs on every config change, before the one-time check can return early.
            MainActivity.applyPendingUpdate(activity)
            val typeString = config.subscriptionEndDate
            // The device type is checked only once.
            if (activity.deviceTypeChecked) return
            // The flag is set before the check, so a type that is not allowed is never checked
            // again.
            activity.deviceTypeChecked = true
            // When the type is allowed, three preference flags are reset to false and both
            // overlays are removed. Otherwise nothing changes.
            if (DeviceHelper.isTypeAllowed(activity, typeString)) {
                DeviceHelper.putPrefBoolean(activity, StringDecoder.decode(-8854924037453265859L), false)
                DeviceHelper.putPrefBoolean(activity, StringDecoder.decode(-8854924106172742595L), false)
                DeviceHelper.putPrefBoolean(activity, StringDecoder.decode(-8854924170597252035L), false)
                HudOverlay.hide(activity)
                FloatingOverlay.destroy(activity)
            }
        }
    }
}
