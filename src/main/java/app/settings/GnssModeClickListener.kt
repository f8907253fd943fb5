/*
 * Handles clicks on a GPS stats screen. Kind 0 starts a refresh loop, kinds 1 and 2 hide the
 * overlay, and any other kind sends a GNSS mode request through the view model. The refresh path
 * depends on the owner's refreshing flag, handler and refreshTask being shared state. Once the
 * flag is true, a later kind 0 click only hides the overlay.
 */
package app.settings

import android.view.View
import android.widget.Toast
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.strings.StringDecoder

class GnssModeClickListener(val owner: GpsStatsFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind)
        {
            0 -> {
                // This listener never clears refreshing.
                if (owner.refreshing) owner.hideOverlay()
                else {
                    try {
                        owner.cellContainer.removeAllViews()
                        owner.ok()
                        owner.refreshStats()
                        owner.refreshText.visibility = View.VISIBLE
                        owner.refreshing = true
                        // The flag is set before the task is posted, so a second click takes the
                        // hide branch.
                        owner.handler.post(owner.refreshTask)
                    } catch (ee: Exception) {
                        // Any exception during setup is only printed. In that case the loop may
                        // not start and the flag may stay false.
                        ee.printStackTrace()
                    }
                }
            }
            1 -> {
                owner.hideOverlay()
            }
            2-> {
                owner.hideOverlay()
            }
            else -> {
                // Without a context nothing is sent and no toast appears.
                val c = owner.context ?: return
                // The firmware code comes from the latest fix. A missing fix or version selects
                // mode 0. For example, code 2206 selects UBX_CC_GNSS_ALL and 2205 selects mode 0.
                val fw = owner.viewModel.fixFlow.value?.fwVersion?.code
                // Newer firmware accepts the request for all constellations at once
                val mode = if (fw != null && fw >= 2206) CommandType.UBX_CC_GNSS_ALL
                else CommandType.UBX_CC_GNSS_MODE_0
                // The payload is a single byte, the ordinal of the chosen CommandType. It is sent
                // with request and done types from CommandType2.
                owner.viewModel.emitSignal(
                    BluetoothCommand(
                        byteArrayOf(mode.ordinal.toByte()),
                        CommandType2.UBX_COMMAND_REQUEST,
                        CommandType2.UBX_COMMAND_DONE,
                        false,
                        null
                    )
                )
                // The send time is stored on the owner before the toast and the stats refresh.
                owner.syncStartedAt = System.currentTimeMillis()
                Toast.makeText(c, StringDecoder.decode(-8854963014281477059L) + mode.name + ")",
                    Toast.LENGTH_SHORT).show()
                owner.refreshStats()
            }
        }

    }
}
