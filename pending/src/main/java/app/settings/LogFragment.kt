package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.debuglog.TaskRunnable
import app.gnss.GnssViewModel
import app.sync.CompatUtils
import app.tracking.DiagnosticsReporter
import app.tracking.LocationTracker
import app.strings.StringDecoder.decode
import java.util.Timer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.StringsKt
import org.velneno.hwgps.R

class LogFragment : b0.x_2() {

    val viewModel: GnssViewModel by b0.B_2.s(
        this,
        GnssViewModel::class,
        StoreProviderLambda(this, 0),
        StoreProviderLambda(this, 1),
        StoreProviderLambda(this, 2)
    )

    lateinit var rootView: View
    lateinit var logView: TextView
    lateinit var statusView: TextView
    lateinit var buttonView: View

    var updateTimer: Timer? = null

    val pollCount  = AtomicInteger(0)
    val tickListener = TaskRunnable(this, 2)

    override fun z(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView   = inflater.inflate(R.layout.log_fragment, container, false)
        logView    = rootView.findViewById(R.id.log_text)
        statusView   = rootView.findViewById(R.id.log_status_text)
        buttonView   = rootView.findViewById(R.id.log_ok_button)
        statusView.text = decode(-8854985309456710595L) + n(R.string.action_deactivate)
        try {
            val sd = CompatUtils.getScreenDimensions(N())
            logView.setTextSize(sd.textSize)
            statusView.setTextSize(sd.textSize)
        } catch (_: Throwable) {}
        logView.setOnClickListener(ClickDispatcher(this, 0))
        LocationTracker.instance.setLogListener2(LogLineHandler(this, 2))
        LocationTracker.instance.setLogListener(LogLineHandler(this, 3))

        return rootView
    }

    override fun I(view: View, savedInstanceState: Bundle?) {
        viewModel.liveDataView.d(p(), ObserverAdapter(0, LogLineHandler(this, 0)))
        DiagnosticsReporter.reportLiveData.d(p(), ObserverAdapter(0, LogLineHandler(this, 1)))
    }

    fun appendLog(line: String) {
        // Neueste Zeile zuerst
        if (logView.lineCount < 100)
            logView.text = line + decode(-8854986146975333315L) + logView.text
        else
            logView.text = line + decode(-8854986254349515715L) + StringsKt.d0(logView.text.toString(), decode(-8854986314479057859L))
    }

    override fun E() {
        super.E()
        // The poll count starts again from zero each time a new timer is created.
        pollCount.getAndSet(0)
        // A cancelled Timer cannot be restarted, so a new one is built here every time.
        val timer = Timer(decode(-8854986353133763523L), false).also {
            // The first run is immediate, then one every 3000 ms, which is about 20 runs a minute.
            it.scheduleAtFixedRate(RepeatingTask(1, this), 0L, 3000L)
        }
        updateTimer = timer
    }

    override fun D() {
        // This does nothing if no timer was ever created.
        updateTimer?.cancel()
        super.D()
    }
}
