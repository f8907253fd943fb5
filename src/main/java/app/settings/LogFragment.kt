/*
 * Shows a live log with the newest line at the top and polls while visible. onCreateView binds the
 * views, wires the click dispatcher and registers LogLineHandler instances with LocationTracker.
 * onViewCreated feeds view-model and diagnostics LiveData into further handlers. Between onResume
 * and onPause a Timer runs RepeatingTask every 3 s, and pollCount is reset to zero at each start.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.gnss.GnssViewModel
import app.sync.CompatUtils
import app.tracking.DiagnosticsReporter
import app.tracking.LocationTracker
import app.strings.StringDecoder.decode
import java.util.Timer
import java.util.concurrent.atomic.AtomicInteger
import org.velneno.hwgps.R

class LogFragment : Fragment() {

    val viewModel: GnssViewModel by activityViewModels()

    lateinit var rootView: View
    lateinit var logView: TextView
    lateinit var statusView: TextView
    lateinit var resetTimerButton: View

    var updateTimer: Timer? = null

    val pollCount  = AtomicInteger(0)
    val tickListener = TaskRunnable(this, 2)
    /** Hides the reset button again (ClickDispatcher 0 shows it for 30 s). */
    val timer = Runnable { resetTimerButton.visibility = View.GONE }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView   = inflater.inflate(R.layout.log_fragment, container, false)
        logView    = rootView.findViewById(R.id.log_text)
        statusView   = rootView.findViewById(R.id.log_status_text)
        resetTimerButton = rootView.findViewById(R.id.log_ok_button)
        statusView.text = decode(-8854985309456710595L) + getString(R.string.action_deactivate)
        try {
            val sd = CompatUtils.getScreenDimensions(requireContext())
            logView.setTextSize(sd.itemCommentSp)
            statusView.setTextSize(sd.itemCommentSp)
        } catch (_: Throwable) {}
        logView.setOnClickListener(ClickDispatcher(this, 0))
        LocationTracker.instance.setLogListener2(LogLineHandler(this, 2))
        LocationTracker.instance.setLogListener(LogLineHandler(this, 3))

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These observers are bound to viewLifecycleOwner, so they stop with the view rather than
        // with the fragment.
        viewModel.liveDataView.observe(viewLifecycleOwner, ObserverAdapter(0, LogLineHandler(this, 0)))
        DiagnosticsReporter.reportLiveData.observe(viewLifecycleOwner, ObserverAdapter(0, LogLineHandler(this, 1)))
    }

    fun appendLog(line: String) {
        // Neueste Zeile zuerst
        if (logView.lineCount < 100)
            logView.text = line + decode(-8854986146975333315L) + logView.text
        else
            logView.text = line + decode(-8854986254349515715L) + logView.text.toString().substringBeforeLast(decode(-8854986314479057859L))
    }

    override fun onResume() {
        super.onResume()
        pollCount.getAndSet(0)
        // A new Timer is built on every resume because a cancelled java.util.Timer cannot schedule
        // again. It is non-daemon, and its first run starts with no delay.
        val timer = Timer(decode(-8854986353133763523L), false).also {
            it.scheduleAtFixedRate(RepeatingTask(1, this), 0L, 3000L)
        }
        updateTimer = timer
    }

    override fun onPause() {
        updateTimer?.cancel()
        super.onPause()
    }
}
