/*
 * Adds an action button to the inherited connection page that sends the receiver a cold-restart
 * command and opens a dialog counting down while the receiver restarts. The command is sent by a
 * coroutine (ByteSendCoroutine) in the fragment's lifecycle scope. A Timer fires once a second
 * (RepeatingTask mode 2) to drive the countdown. The timer is shared: it is cancelled when the
 * dialog is dismissed, when a new calibration starts and when the view is destroyed, so a new
 * start replaces the previous countdown.
 */
package app.settings

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.device.model.CommandType
import app.device.model.CommandType2
import kotlinx.coroutines.launch
import org.velneno.hwgps.R
import java.util.Timer

/**
 * The connection-mode page of a wired module (USB, external GNSS): the link state and a receiver
 * cold start, after which a dialog counts down the time the receiver takes to come back.
 */
class CalibrationDialogFragment : InflatingFragment() {

    lateinit var countdownDialog: Dialog
    /**
     * This first daemon timer is never scheduled; it gives the first cancel() in startCalibration
     * and onDestroyView an instance to act on.
     */
    var timer = Timer("calibration", true)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val button = view.findViewById<Button>(R.id.connection_action)
        button.visibility = View.VISIBLE
        button.setOnClickListener { startCalibration() }
    }

    fun startCalibration() {
        // The payload is a single byte, the ordinal of the cold-reload command, so that ordinal
        // must fit in a byte.
        val payload = byteArrayOf(CommandType.UBX_CC_RELOAD_COLD.ordinal.toByte())
        lifecycleScope.launch(block = ByteSendCoroutine(this, payload, CommandType2.UBX_COMMAND_REQUEST, CommandType2.UBX_COMMAND_DONE))
        val content = layoutInflater.inflate(R.layout.calibration_countdown, null)
        content.findViewById<TextView>(R.id.countdown_text).text = COUNTDOWN_SECONDS.toString()
        countdownDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.connection_calibration)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { timer.cancel() }
            .show()
        // A cancelled java.util.Timer cannot take new tasks, so the old one is cancelled and a
        // fresh one is made for every run.
        timer.cancel()
        timer = Timer("calibration", false)
        // The first tick comes one second after the start and then every second; the dialog starts
        // by showing COUNTDOWN_SECONDS.
        timer.scheduleAtFixedRate(RepeatingTask(2, this), 1000L, 1000L)
    }

    override fun onDestroyView() {
        // Stops the ticks so they no longer reach a view that is gone.
        timer.cancel()
        super.onDestroyView()
    }

    companion object {
        const val COUNTDOWN_SECONDS = 30
    }
}
